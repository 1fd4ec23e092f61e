// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class PolicyQualifierInfo {

	private final ObjectID policyQualifier;
	private final ASN1Object explicitText;

	/** Used by the extension decoders of this stand-in (iaik.x509.extensions); explicitText may be null. */
	protected PolicyQualifierInfo(ObjectID policyQualifier, ASN1Object explicitText) {
		this.policyQualifier = policyQualifier;
		this.explicitText = explicitText;
	}

	public ObjectID getPolicyQualifier() {
		return policyQualifier;
	}

	/** The explicitText of a user notice (getValue() is its String), or null. */
	public ASN1Object getExplicitTest() {
		return explicitText;
	}
}
