// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1;

public class CodingException extends Exception {

	public CodingException() {
		super();
	}

	public CodingException(String message) {
		super(message);
	}
}
