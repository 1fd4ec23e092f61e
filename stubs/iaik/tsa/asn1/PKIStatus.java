// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.tsa.asn1;

public class PKIStatus {
	private final int status;

	PKIStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
