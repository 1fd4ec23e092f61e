// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class PolicyInformation {

	private final ObjectID policyIdentifier;
	private final PolicyQualifierInfo[] policyQualifiers;

	/** Used by the extension decoders of this stand-in (iaik.x509.extensions); qualifiers may be null. */
	protected PolicyInformation(ObjectID policyIdentifier, PolicyQualifierInfo[] policyQualifiers) {
		this.policyIdentifier = policyIdentifier;
		this.policyQualifiers = policyQualifiers;
	}

	public ObjectID getPolicyIdentifier() {
		return policyIdentifier;
	}

	public PolicyQualifierInfo[] getPolicyQualifiers() {
		return policyQualifiers == null ? null : policyQualifiers.clone();
	}
}
