// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

	public X509ExtensionInitException() {
		super();
	}

	public X509ExtensionInitException(String message) {
		super(message);
	}
}
