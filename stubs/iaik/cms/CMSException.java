// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.cms;

public class CMSException extends Exception {
	public CMSException() {
		super();
	}

	public CMSException(String message) {
		super(message);
	}
}
