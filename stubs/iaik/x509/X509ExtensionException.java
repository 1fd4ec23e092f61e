// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509;

public class X509ExtensionException extends Exception {

	public X509ExtensionException() {
		super();
	}

	public X509ExtensionException(String message) {
		super(message);
	}
}
