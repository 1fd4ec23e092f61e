// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.ocsp;

public class OCSPException extends Exception {
	public OCSPException() {
		super();
	}

	public OCSPException(String message) {
		super(message);
	}
}
