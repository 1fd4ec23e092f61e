// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

/** PKCS#12 key bag: holds the (decrypted) private key of a PKCS12. */
public class KeyBag {

	private final PrivateKey privateKey;

	public KeyBag(PrivateKey key) {
		privateKey = key;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
