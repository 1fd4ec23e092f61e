// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1.structures;

public class DistributionPoint {

	private final Object distributionPointName;

	/** Used by the extension decoders of this stand-in (iaik.x509.extensions). */
	protected DistributionPoint(Object distributionPointName) {
		this.distributionPointName = distributionPointName;
	}

	/** The distribution point name as text "fullName: uri ..." (or "nameRelativeToCRLIssuer: rdn"); null when absent. */
	public Object getDistributionPointName() {
		return distributionPointName;
	}

	public String toString() {
		return String.valueOf(distributionPointName);
	}
}
