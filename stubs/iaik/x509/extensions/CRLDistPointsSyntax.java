// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;

public abstract class CRLDistPointsSyntax extends V3Extension {

	private ASN1Primitive value;
	private final List<DistributionPoint> points = new ArrayList<>();

	public Enumeration getDistributionPoints() {
		return Collections.enumeration(points);
	}

	protected void decode(ASN1Primitive v) throws IOException {
		points.clear();
		// Only the distributionPoint name of each entry is kept, as text built by pointName; the
		// reasons and cRLIssuer fields, which the library's DistributionPoint also carries, are
		// not read.
		for (org.bouncycastle.asn1.x509.DistributionPoint dp : CRLDistPoint.getInstance(v).getDistributionPoints()) {
			points.add(new DistributionPoint(pointName(dp.getDistributionPoint())) {});
		}
		value = v;
	}

	/** "fullName: <names separated by spaces, URIs first>" or "nameRelativeToCRLIssuer: <rdn>"; null when absent. */
	private static String pointName(DistributionPointName name) throws IOException {
		if (name == null) {
			return null;
		}
		if (name.getType() == DistributionPointName.FULL_NAME) {
			StringBuilder uris = new StringBuilder();
			StringBuilder others = new StringBuilder();
			Enumeration e = Decoding.generalNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(name.getName())).getNames();
			while (e.hasMoreElements()) {
				GeneralName g = (GeneralName)e.nextElement();
				StringBuilder sb = g.getType() == org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier ? uris : others;
				sb.append(' ').append(g.getName());
			}
			return "fullName:" + uris + others;
		}
		RDN rdn = RDN.getInstance(name.getName());
		return "nameRelativeToCRLIssuer: " + new Name(new X500Name(new RDN[] {rdn}).getEncoded(ASN1Encoding.DER));
	}

	protected ASN1Encodable encode() {
		return value != null ? value : new DERSequence();
	}
}
