// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Hex;

public class AuthorityKeyIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.35");

	private ASN1Primitive value;
	private byte[] keyIdentifier;

	public AuthorityKeyIdentifier() {
	}

	/** The keyIdentifier bytes, or null when the extension carries none. */
	public byte[] getKeyIdentifier() {
		return keyIdentifier == null ? null : keyIdentifier.clone();
	}

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive value) {
		keyIdentifier = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(value).getKeyIdentifierOctets();
		this.value = value;
	}

	protected ASN1Encodable encode() {
		return value != null ? value : new DERSequence();
	}

	public String toString() {
		return keyIdentifier == null ? "" : Hex.toHexString(keyIdentifier).toUpperCase();
	}
}
