// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7 RecipientInfo: the content-encryption key transported (RSA) to one recipient certificate,
 * identified by issuer and serial number.
 */
public class RecipientInfo {

	private final IssuerAndSerialNumber issuerAndSerialNumber;
	private final AlgorithmIdentifier keyEncryptionAlgorithm;
	private X509Certificate certificate;
	private byte[] encryptedKey;

	public RecipientInfo(X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm) {
		this.certificate = recipientCertificate;
		this.issuerAndSerialNumber = new IssuerAndSerialNumber(recipientCertificate);
		this.keyEncryptionAlgorithm = new AlgorithmIdentifier(
			new ASN1ObjectIdentifier(keyEncryptionAlgorithm.getAlgorithm().getID()), DERNull.INSTANCE);
	}

	/** From a decoded structure (recipients identified by issuer and serial number). */
	RecipientInfo(KeyTransRecipientInfo value) throws IOException {
		this.issuerAndSerialNumber = new IssuerAndSerialNumber(
			org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(value.getRecipientIdentifier().getId()));
		this.keyEncryptionAlgorithm = value.getKeyEncryptionAlgorithm();
		this.encryptedKey = value.getEncryptedKey().getOctets();
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}

	/** Encrypts the content-encryption key for this recipient. */
	KeyTransRecipientInfo encode(byte[] contentKey) throws GeneralSecurityException {
		encryptedKey = PKCS7Support.wrapKey(certificate.getPublicKey(), contentKey);
		return new KeyTransRecipientInfo(new RecipientIdentifier(issuerAndSerialNumber.toASN1()),
			keyEncryptionAlgorithm, new DEROctetString(encryptedKey));
	}

	/** Decrypts the content-encryption key with the recipient's private key. */
	byte[] decryptKey(PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException {
		return PKCS7Support.unwrapKey(key, keyEncryptionAlgorithm, encryptedKey);
	}
}
