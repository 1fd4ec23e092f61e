// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.tsa.asn1;

public class PKIFailureInfo {
	private final int bit;

	PKIFailureInfo(int bit) {
		this.bit = bit;
	}

	// the number of the (first) failure bit that is set, e.g. 0 = badAlg, 2 = badRequest
	public int getFailureInfo() {
		return bit;
	}
}
