// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * PKCS#12 (PFX) container. Import: PKCS12(InputStream) parses, decrypt(password) checks the MAC and
 * decrypts the bags. Export: PKCS12(KeyBag, CertificateBag[]), encrypt(password) builds a standard
 * password-protected PFX (through the JDK's "PKCS12" key store), writeTo writes it.
 */
public class PKCS12 {

	private PKCS12PfxPdu pfx;
	private KeyBag keyBag;
	private CertificateBag[] certificateBags;
	private byte[] encoded;

	public PKCS12(InputStream in) throws PKCSParsingException {
		try {
			pfx = new PKCS12PfxPdu(in.readAllBytes());
			pfx.getContentInfos();
		} catch (Exception e) {
			throw parsingError(e);
		}
	}

	public PKCS12(KeyBag keyBag, CertificateBag[] certificateBags) {
		this.keyBag = keyBag;
		this.certificateBags = certificateBags;
	}

	/** Checks the integrity password and decrypts the key and certificate bags. */
	public void decrypt(char[] password) throws PKCSException {
		if (pfx == null) {
			return;
		}
		try {
			if (pfx.hasMac() && !pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password)) {
				throw new PKCSException("PKCS#12 integrity check failed: wrong password");
			}
			InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(bc()).build(password);
			PrivateKey key = null;
			byte[] keyId = null;
			List<X509Certificate> certs = new ArrayList<>();
			List<byte[]> certIds = new ArrayList<>();
			for (ContentInfo info : pfx.getContentInfos()) {
				PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
						? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
				for (PKCS12SafeBag bag : factory.getSafeBags()) {
					Object value = bag.getBagValue();
					if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
						value = ((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor);
					}
					if (value instanceof PrivateKeyInfo && key == null) {
						key = BouncyCastleProvider.getPrivateKey((PrivateKeyInfo) value);
						keyId = localKeyId(bag);
					} else if (value instanceof X509CertificateHolder) {
						certs.add(new X509Certificate(((X509CertificateHolder) value).getEncoded()));
						certIds.add(localKeyId(bag));
					}
				}
			}
			int first = keyCertificate(key, keyId, certs, certIds);
			if (first > 0) {
				certs.add(0, certs.remove(first));
			}
			keyBag = key == null ? null : new KeyBag(key);
			certificateBags = new CertificateBag[certs.size()];
			for (int i = 0; i < certificateBags.length; i++) {
				certificateBags[i] = new CertificateBag(certs.get(i));
			}
		} catch (PKCSException e) {
			throw e;
		} catch (Exception e) {
			PKCSException pe = new PKCSException("cannot decrypt PKCS#12: " + e);
			pe.initCause(e);
			throw pe;
		}
	}

	/** Builds the password-protected PFX (shrouded key bag, encrypted certificates, MAC) that writeTo writes. */
	public void encrypt(char[] password) throws PKCSException {
		try {
			X509Certificate[] chain = CertificateBag.getCertificates(certificateBags);
			// Instead of building the PFX with the library's own code, this stub puts the key and
			// chain under the fixed alias "1" in the JDK's PKCS12 KeyStore and keeps what that
			// store writes. So the encryption and MAC algorithms are that JDK's defaults, and the
			// one password protects both the key entry and the store.
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry("1", keyBag.getPrivateKey(), password, chain);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			store.store(out, password);
			encoded = out.toByteArray();
		} catch (Exception e) {
			PKCSException pe = new PKCSException("cannot build PKCS#12: " + e);
			pe.initCause(e);
			throw pe;
		}
	}

	public CertificateBag[] getCertificateBags() {
		return certificateBags;
	}

	public KeyBag getKeyBag() {
		return keyBag;
	}

	/** Writes the PFX built by encrypt (DER). */
	public void writeTo(OutputStream out) throws IOException {
		if (encoded == null) {
			throw new IOException("PKCS#12 not encrypted yet");
		}
		out.write(encoded);
	}

	/** Index of the certificate of the key: same localKeyId, else same RSA modulus, else the first. */
	private static int keyCertificate(PrivateKey key, byte[] keyId, List<X509Certificate> certs, List<byte[]> certIds) {
		if (keyId != null) {
			for (int i = 0; i < certs.size(); i++) {
				if (Arrays.equals(keyId, certIds.get(i))) {
					return i;
				}
			}
		}
		if (key instanceof RSAKey) {
			for (int i = 0; i < certs.size(); i++) {
				if (certs.get(i).getPublicKey() instanceof RSAKey
						&& ((RSAKey) certs.get(i).getPublicKey()).getModulus().equals(((RSAKey) key).getModulus())) {
					return i;
				}
			}
		}
		return 0;
	}

	private static byte[] localKeyId(PKCS12SafeBag bag) {
		Attribute[] attributes = bag.getAttributes();
		if (attributes != null) {
			for (Attribute a : attributes) {
				if (a.getAttrType().equals(PKCS12SafeBag.localKeyIdAttribute) && a.getAttrValues().size() > 0) {
					return ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
				}
			}
		}
		return null;
	}

	private static PKCSParsingException parsingError(Exception cause) {
		PKCSParsingException e = new PKCSParsingException("no PKCS#12 PFX: " + cause);
		e.initCause(cause);
		return e;
	}

	private static Provider bc() {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		return Security.getProvider("BC");
	}
}
