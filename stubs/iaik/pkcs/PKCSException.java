// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs;

/**
 * Checked exception for PKCS structures that cannot be built or processed.
 */
public class PKCSException extends Exception {

	public PKCSException() {
		super();
	}

	public PKCSException(String message) {
		super(message);
	}
}
