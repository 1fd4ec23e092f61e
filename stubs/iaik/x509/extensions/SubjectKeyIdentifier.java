// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;

public class SubjectKeyIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.14");

	private byte[] keyIdentifier;

	public SubjectKeyIdentifier() {
		keyIdentifier = new byte[0];
	}

	public SubjectKeyIdentifier(byte[] keyIdentifier) {
		this.keyIdentifier = keyIdentifier == null ? new byte[0] : keyIdentifier.clone();
	}

	public byte[] get() {
		return keyIdentifier.clone();
	}

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive value) {
		keyIdentifier = ASN1OctetString.getInstance(value).getOctets();
	}

	protected ASN1Encodable encode() {
		return new DEROctetString(keyIdentifier);
	}

	/** Upper-case hex of the key identifier only (e.g. "0A1B2C..."). */
	public String toString() {
		return Hex.toHexString(keyIdentifier).toUpperCase();
	}
}
