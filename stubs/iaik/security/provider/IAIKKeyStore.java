// Stand-in for the commercial iaik library's key store of this name: the KeyStoreSpi behind KeyStore type "IAIKKeyStore", backed by Bouncy Castle's BKS.
package iaik.security.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Key store "IAIKKeyStore": a Bouncy Castle "BKS" store underneath (case-sensitive aliases, private keys
 * sealed with their own password, file protected by an integrity password; a wrong one makes load throw an
 * IOException). X.509 certificates come out as iaik.x509.X509Certificate objects.
 */
class IAIKKeyStore extends KeyStoreSpi {

	private final KeyStore store;

	IAIKKeyStore() {
		try {
			store = KeyStore.getInstance("BKS", IAIK.bc());
		} catch (KeyStoreException e) {
			throw new IllegalStateException("BKS key store not available", e);
		}
	}

	/** The certificate as an iaik.x509.X509Certificate (other certificate types are returned unchanged). */
	private static Certificate toIaik(Certificate cert) {
		if (cert == null || cert instanceof iaik.x509.X509Certificate || !"X.509".equals(cert.getType())) {
			return cert;
		}
		try {
			return new iaik.x509.X509Certificate(cert.getEncoded());
		} catch (CertificateException e) {
			throw new IllegalStateException("stored certificate cannot be decoded", e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return store.getKey(alias, password);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate[] chain;
		try {
			chain = store.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
		if (chain == null) {
			return null;
		}
		Certificate[] result = new Certificate[chain.length];
		for (int i = 0; i < chain.length; i++) {
			result[i] = toIaik(chain[i]);
		}
		return result;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		try {
			return toIaik(store.getCertificate(alias));
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		try {
			return store.getCreationDate(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		store.setKeyEntry(alias, key, password, chain);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		store.setKeyEntry(alias, key, chain);
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		store.setCertificateEntry(alias, cert);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		store.deleteEntry(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		try {
			return store.aliases();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		try {
			return store.containsAlias(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int engineSize() {
		try {
			return store.size();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		try {
			return store.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		try {
			return store.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return store.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		try {
			store.store(stream, password);
		} catch (KeyStoreException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		// Loading and storing use Bouncy Castle's BKS file format, so a key store file written by
		// the iaik library's own key store cannot be read here, and files written here cannot be
		// read by the iaik library.
		store.load(stream, password);
	}
}
