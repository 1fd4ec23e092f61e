// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.UserNotice;

public class CertificatePolicies extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.32");

	private ASN1Primitive value;
	private PolicyInformation[] policies;

	public PolicyInformation[] getPolicyInformation() {
		return policies == null ? null : policies.clone();
	}

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive v) {
		org.bouncycastle.asn1.x509.PolicyInformation[] bc = org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(v).getPolicyInformation();
		PolicyInformation[] result = new PolicyInformation[bc.length];
		for (int i = 0; i < bc.length; i++) {
			PolicyQualifierInfo[] qualifiers = null;
			ASN1Sequence q = bc[i].getPolicyQualifiers();
			if (q != null) {
				qualifiers = new PolicyQualifierInfo[q.size()];
				for (int j = 0; j < q.size(); j++) {
					org.bouncycastle.asn1.x509.PolicyQualifierInfo pq = org.bouncycastle.asn1.x509.PolicyQualifierInfo.getInstance(q.getObjectAt(j));
					ASN1Object explicitText = null;
					if (pq.getPolicyQualifierId().equals(PolicyQualifierId.id_qt_unotice)) {
						UserNotice notice = UserNotice.getInstance(pq.getQualifier());
						if (notice.getExplicitText() != null) {
							explicitText = new ASN1Object(notice.getExplicitText());
						}
					}
					qualifiers[j] = new PolicyQualifierInfo(new ObjectID(pq.getPolicyQualifierId().getId()), explicitText) {};
				}
			}
			result[i] = new PolicyInformation(new ObjectID(bc[i].getPolicyIdentifier().getId()), qualifiers) {};
		}
		policies = result;
		value = v;
	}

	protected ASN1Encodable encode() {
		return value != null ? value : new DERSequence();
	}
}
