// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.ocsp;

public class CertStatus {
	private final String name;

	CertStatus(String name) {
		this.name = name;
	}

	// "good", "revoked" or "unknown"
	public String getCertStatusName() {
		return name;
	}
}
