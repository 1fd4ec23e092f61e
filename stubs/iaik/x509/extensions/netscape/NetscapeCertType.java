// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions.netscape;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class NetscapeCertType extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1");

	/** Flag values are the bits of the first byte of the BIT STRING (SSL client = 0x80 ... Object Signing CA = 0x01). */
	public static final int S_MIME = 0x20;

	private static final String[] NAMES = {"SSL client", "SSL server", "S/MIME", "Object Signing", "Reserved",
		"SSL CA", "S/MIME CA", "Object Signing CA"};

	private int certType;

	public NetscapeCertType() {
	}

	public void setCertType(int certType) {
		this.certType = certType & 0xff;
	}

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive value) {
		certType = ASN1BitString.getInstance(value).intValue() & 0xff;
	}

	protected ASN1Encodable encode() {
		return new org.bouncycastle.asn1.misc.NetscapeCertType(certType);
	}

	/** e.g. "NetscapeCertType: SSL client, S/MIME". */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < NAMES.length; i++) {
			if ((certType & (0x80 >> i)) != 0) {
				sb.append(sb.length() == 0 ? "" : ", ").append(NAMES[i]);
			}
		}
		return "NetscapeCertType: " + sb;
	}
}
