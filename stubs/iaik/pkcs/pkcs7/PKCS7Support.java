// Stand-in for the commercial iaik library: package-private helpers shared by the PKCS#7 stand-in classes, backed by Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSParsingException;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * ASN.1 reading, digests, RSA signatures/key transport and content encryption for the PKCS#7 classes.
 */
final class PKCS7Support {

	private PKCS7Support() {
	}

	static void provider() {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/** Reads the whole stream as exactly one ASN.1 value; IOException if it is not ASN.1. */
	static ASN1Primitive read(InputStream in) throws IOException {
		byte[] bytes = in.readAllBytes();
		try (ASN1InputStream asn1 = new ASN1InputStream(bytes)) {
			ASN1Primitive value = asn1.readObject();
			if (value == null)
				throw new IOException("no ASN.1 data");
			if (asn1.available() > 0)
				throw new IOException("data after the ASN.1 value");
			return value;
		} catch (RuntimeException e) {
			throw new IOException("not ASN.1 data: " + e.getMessage(), e);
		}
	}

	static PKCSParsingException parsing(String message, Throwable cause) {
		PKCSParsingException e = new PKCSParsingException(message + (cause == null ? "" : ": " + cause));
		e.initCause(cause);
		return e;
	}

	static <T extends Exception> T withCause(T e, Throwable cause) {
		e.initCause(cause);
		return e;
	}

	/** The digest algorithm for a caller's AlgorithmID (a digest, or a digest-with-RSA signature algorithm). */
	static AlgorithmIdentifier digestAlgorithm(AlgorithmID id) throws NoSuchAlgorithmException {
		provider();
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(id.getAlgorithm().getID());
		try {
			MessageDigest.getInstance(oid.getId(), "BC");
			return new AlgorithmIdentifier(oid, DERNull.INSTANCE);
		} catch (GeneralSecurityException e) {
			AlgorithmIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder().find(new AlgorithmIdentifier(oid));
			if (digest == null)
				throw new NoSuchAlgorithmException("no digest algorithm for " + id);
			return new AlgorithmIdentifier(digest.getAlgorithm(), DERNull.INSTANCE);
		}
	}

	static byte[] digest(AlgorithmIdentifier algorithm, byte[] data) throws NoSuchAlgorithmException {
		provider();
		try {
			return MessageDigest.getInstance(algorithm.getAlgorithm().getId(), "BC").digest(data);
		} catch (java.security.NoSuchProviderException e) {
			throw withCause(new NoSuchAlgorithmException(e.getMessage()), e);
		}
	}

	/** PKCS#1 v1.5 RSA signature over DigestInfo(algorithm, digest). */
	static byte[] rsaSign(PrivateKey key, AlgorithmIdentifier digestAlgorithm, byte[] digest) throws GeneralSecurityException, IOException {
		provider();
		Signature signature = Signature.getInstance("NONEwithRSA", "BC");
		signature.initSign(key);
		signature.update(new DigestInfo(digestAlgorithm, digest).getEncoded(ASN1Encoding.DER));
		return signature.sign();
	}

	/** Checks a PKCS#1 v1.5 RSA signature whose DigestInfo must carry the given digest. */
	static boolean rsaVerify(PublicKey key, byte[] digest, byte[] signatureValue) throws GeneralSecurityException {
		provider();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		rsa.init(Cipher.DECRYPT_MODE, key);
		try {
			return MessageDigest.isEqual(DigestInfo.getInstance(rsa.doFinal(signatureValue)).getDigest(), digest);
		} catch (GeneralSecurityException | RuntimeException e) {
			return false;
		}
	}

	/** RSA (PKCS#1 v1.5) encryption of a content-encryption key for a recipient. */
	static byte[] wrapKey(PublicKey key, byte[] contentKey) throws GeneralSecurityException {
		provider();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		return rsa.doFinal(contentKey);
	}

	/** Decrypts a content-encryption key; a key that does not fit gives InvalidKeyException. */
	static byte[] unwrapKey(PrivateKey key, AlgorithmIdentifier keyEncryption, byte[] encryptedKey)
			throws NoSuchAlgorithmException, InvalidKeyException {
		provider();
		if (!keyEncryption.getAlgorithm().getId().equals("1.2.840.113549.1.1.1"))
			throw new NoSuchAlgorithmException("key transport algorithm " + keyEncryption.getAlgorithm().getId());
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			rsa.init(Cipher.DECRYPT_MODE, key);
			return rsa.doFinal(encryptedKey);
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException | RuntimeException e) {
			throw withCause(new InvalidKeyException("the key cannot decrypt the content-encryption key"), e);
		}
	}

	/** A fresh key for a content-encryption algorithm (NoSuchAlgorithmException if unknown). */
	static byte[] newContentKey(ASN1ObjectIdentifier algorithm) throws NoSuchAlgorithmException {
		provider();
		try {
			return KeyGenerator.getInstance(algorithm.getId(), "BC").generateKey().getEncoded();
		} catch (java.security.NoSuchProviderException e) {
			throw withCause(new NoSuchAlgorithmException(e.getMessage()), e);
		}
	}

	/** A cipher for encryption with a fresh IV; the parameters are read from it by contentAlgorithm(). */
	static Cipher encryptCipher(ASN1ObjectIdentifier algorithm, byte[] key) throws GeneralSecurityException {
		provider();
		Cipher cipher = Cipher.getInstance(algorithm.getId(), "BC");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm.getId()));
		return cipher;
	}

	/** The AlgorithmIdentifier (with IV parameters) that describes an encryption cipher. */
	static AlgorithmIdentifier contentAlgorithm(ASN1ObjectIdentifier algorithm, Cipher cipher) throws IOException {
		AlgorithmParameters parameters = cipher.getParameters();
		ASN1Encodable encoded = parameters == null ? null : ASN1Primitive.fromByteArray(parameters.getEncoded("ASN.1"));
		return new AlgorithmIdentifier(algorithm, encoded);
	}

	/** A cipher for decryption with the algorithm and IV of the AlgorithmIdentifier. */
	static Cipher decryptCipher(AlgorithmIdentifier algorithm, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
		provider();
		String oid = algorithm.getAlgorithm().getId();
		try {
			Cipher cipher = Cipher.getInstance(oid, "BC");
			AlgorithmParameters parameters = null;
			if (algorithm.getParameters() != null) {
				parameters = AlgorithmParameters.getInstance(oid, "BC");
				parameters.init(algorithm.getParameters().toASN1Primitive().getEncoded(ASN1Encoding.DER), "ASN.1");
			}
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, oid), parameters);
			return cipher;
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw e;
		} catch (javax.crypto.NoSuchPaddingException | java.security.NoSuchProviderException e) {
			throw withCause(new NoSuchAlgorithmException(e.getMessage()), e);
		} catch (GeneralSecurityException e) {
			throw withCause(new InvalidKeyException(e.getMessage()), e);
		}
	}

	/** Content stream that keeps what was read, so that the content is available after the caller drained it. */
	static final class Tee extends FilterInputStream {

		private final java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
		private boolean eof;

		Tee(InputStream in) {
			super(in == null ? new ByteArrayInputStream(new byte[0]) : in);
		}

		@Override
		public int read() throws IOException {
			if (eof)
				return -1;
			int b = super.read();
			if (b < 0)
				eof = true;
			else
				read.write(b);
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (eof)
				return -1;
			int n = super.read(b, off, len);
			if (n < 0)
				eof = true;
			else
				read.write(b, off, n);
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = 0;
			while (skipped < n && read() >= 0)
				skipped++;
			return skipped;
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public void close() {
			// the content stays available for verify and writeTo
		}

		/** Everything the stream yields, reading what is left. */
		byte[] all() throws IOException {
			byte[] buffer = new byte[4096];
			while (read(buffer, 0, buffer.length) >= 0) {
			}
			return read.toByteArray();
		}
	}
}
