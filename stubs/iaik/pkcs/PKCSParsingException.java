// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs;

/**
 * Checked exception for PKCS encodings that cannot be parsed.
 */
public class PKCSParsingException extends PKCSException {

	public PKCSParsingException() {
		super();
	}

	public PKCSParsingException(String message) {
		super(message);
	}
}
