// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class KeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.15");

	private static final String[] NAMES = {"digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
		"keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

	// bit i = 1 << i, in the order of java.security.cert.X509Certificate.getKeyUsage()
	private int usage;

	public KeyUsage(int usage) {
		this.usage = usage;
	}

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive value) {
		org.bouncycastle.asn1.x509.KeyUsage ku = org.bouncycastle.asn1.x509.KeyUsage.getInstance(value);
		usage = 0;
		for (int i = 0; i < NAMES.length; i++) {
			if (ku.hasUsages(bcFlag(i))) {
				usage |= 1 << i;
			}
		}
	}

	protected ASN1Encodable encode() {
		int flags = 0;
		for (int i = 0; i < NAMES.length; i++) {
			if ((usage & (1 << i)) != 0) {
				flags |= bcFlag(i);
			}
		}
		return new org.bouncycastle.asn1.x509.KeyUsage(flags);
	}

	private static int bcFlag(int i) {
		return i < 8 ? 1 << (7 - i) : 1 << 15;
	}

	/** The set usages, e.g. "digitalSignature, nonRepudiation". */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < NAMES.length; i++) {
			if ((usage & (1 << i)) != 0) {
				sb.append(sb.length() == 0 ? "" : ", ").append(NAMES[i]);
			}
		}
		return sb.toString();
	}
}
