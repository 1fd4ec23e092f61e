// Part of the stand-in for the commercial iaik library (package-private helper, not a class of that library), backed by Bouncy Castle.
package iaik.x509;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

/** Any extension this stand-in has no class for: keeps the raw value. */
class UnknownExtension extends V3Extension {

	private final ObjectID oid;
	private ASN1Primitive value;

	UnknownExtension(ObjectID oid) {
		this.oid = oid;
	}

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive value) {
		this.value = value;
	}

	protected ASN1Encodable encode() {
		return value;
	}

	public String toString() {
		return oid.getName() + ": " + value;
	}
}
