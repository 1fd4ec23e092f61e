// Part of the stand-in for the commercial iaik library (package-private helper, not a class of that library), backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.net.InetAddress;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;

/** Turns Bouncy Castle structures into the stand-in structure classes. */
final class Decoding {

	private Decoding() {
	}

	static GeneralName generalName(org.bouncycastle.asn1.x509.GeneralName g) throws IOException {
		int tag = g.getTagNo();
		ASN1Encodable n = g.getName();
		switch (tag) {
		case org.bouncycastle.asn1.x509.GeneralName.rfc822Name:
		case org.bouncycastle.asn1.x509.GeneralName.dNSName:
		case org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier:
			return new GeneralName(tag, ((ASN1String)n).getString());
		case org.bouncycastle.asn1.x509.GeneralName.directoryName:
			return new GeneralName(tag, new Name(X500Name.getInstance(n).getEncoded(ASN1Encoding.DER)));
		case org.bouncycastle.asn1.x509.GeneralName.iPAddress:
			byte[] ip = ASN1OctetString.getInstance(n).getOctets();
			String text = ip.length == 4 || ip.length == 16 ? InetAddress.getByAddress(ip).getHostAddress() : Hex.toHexString(ip);
			return new GeneralName(tag, text);
		case org.bouncycastle.asn1.x509.GeneralName.registeredID:
			return new GeneralName(tag, new ObjectID(ASN1ObjectIdentifier.getInstance(n).getId()));
		default:
			return new GeneralName(tag, new ASN1Object(n));
		}
	}

	static GeneralNames generalNames(org.bouncycastle.asn1.x509.GeneralNames names) throws IOException {
		org.bouncycastle.asn1.x509.GeneralName[] bc = names.getNames();
		GeneralName[] result = new GeneralName[bc.length];
		for (int i = 0; i < bc.length; i++) {
			result[i] = generalName(bc[i]);
		}
		return new GeneralNames(result) {};
	}
}
