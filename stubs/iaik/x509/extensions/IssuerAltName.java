// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class IssuerAltName extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.18");

	private ASN1Primitive value;
	private GeneralNames names;

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive v) throws IOException {
		names = Decoding.generalNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(v));
		value = v;
	}

	protected ASN1Encodable encode() {
		return value != null ? value : new DERSequence();
	}

	public String toString() {
		return String.valueOf(names);
	}
}
