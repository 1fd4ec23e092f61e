// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class BasicConstraints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.19");

	private org.bouncycastle.asn1.x509.BasicConstraints value = new org.bouncycastle.asn1.x509.BasicConstraints(false);

	public boolean ca() {
		return value.isCA();
	}

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive v) {
		value = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(v);
	}

	protected ASN1Encodable encode() {
		return value;
	}

	public String toString() {
		return value.isCA() ? "cA: true" + (value.getPathLenConstraint() != null ? ", pathLen: " + value.getPathLenConstraint() : "") : "cA: false";
	}
}
