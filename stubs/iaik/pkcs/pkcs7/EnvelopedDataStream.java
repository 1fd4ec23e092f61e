// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.jcajce.io.CipherInputStream;

/**
 * Parses a PKCS#7 ContentInfo(EnvelopedData) and decrypts its content for one recipient.
 */
public class EnvelopedDataStream {

	private final RecipientInfo[] recipients;
	private final EncryptedContentInfo encryptedContentInfo;
	private Cipher cipher;

	public EnvelopedDataStream(InputStream in) throws PKCSParsingException {
		try {
			// The whole input is read and parsed here, so the encrypted content is held in memory
			// before any of it is decrypted, whereas the iaik stream class reads the content only
			// as it is consumed.
			ContentInfo contentInfo = ContentInfo.getInstance(PKCS7Support.read(in));
			if (!CMSObjectIdentifiers.envelopedData.equals(contentInfo.getContentType()))
				throw new PKCSParsingException("not a PKCS#7 EnvelopedData but " + contentInfo.getContentType());
			org.bouncycastle.asn1.cms.EnvelopedData envelopedData =
				org.bouncycastle.asn1.cms.EnvelopedData.getInstance(contentInfo.getContent());
			recipients = recipients(envelopedData.getRecipientInfos());
			encryptedContentInfo = envelopedData.getEncryptedContentInfo();
		} catch (IOException | RuntimeException e) {
			throw PKCS7Support.parsing("not a PKCS#7 EnvelopedData", e);
		}
	}

	/** The key-transport recipients of a recipientInfos field. */
	static RecipientInfo[] recipients(Iterable<ASN1Encodable> recipientInfos) throws IOException {
		List<RecipientInfo> list = new ArrayList<>();
		for (ASN1Encodable r : recipientInfos) {
			ASN1Encodable info = org.bouncycastle.asn1.cms.RecipientInfo.getInstance(r).getInfo();
			if (info instanceof KeyTransRecipientInfo)
				list.add(new RecipientInfo((KeyTransRecipientInfo) info));
		}
		return list.toArray(new RecipientInfo[0]);
	}

	public RecipientInfo[] getRecipientInfos() {
		return recipients;
	}

	public void setupCipher(PrivateKey key, int recipientInfoIndex)
			throws NoSuchAlgorithmException, InvalidKeyException, PKCSException {
		cipher = contentCipher(encryptedContentInfo, recipients[recipientInfoIndex].decryptKey(key));
	}

	/** The decrypting cipher for an encrypted content. */
	static Cipher contentCipher(EncryptedContentInfo encryptedContentInfo, byte[] contentKey)
			throws NoSuchAlgorithmException, InvalidKeyException, PKCSException {
		try {
			return PKCS7Support.decryptCipher(encryptedContentInfo.getContentEncryptionAlgorithm(), contentKey);
		} catch (IOException e) {
			throw PKCS7Support.withCause(new PKCSException("bad content-encryption parameters: " + e), e);
		}
	}

	/** The decrypted content stream (after setupCipher); decryption errors arrive as IOException while reading. */
	public InputStream getInputStream() {
		if (cipher == null)
			throw new IllegalStateException("setupCipher has not been called");
		return decrypting(encryptedContentInfo, cipher);
	}

	static InputStream decrypting(EncryptedContentInfo encryptedContentInfo, Cipher cipher) {
		byte[] encrypted = encryptedContentInfo.getEncryptedContent() == null ? new byte[0]
			: encryptedContentInfo.getEncryptedContent().getOctets();
		return new CipherInputStream(new ByteArrayInputStream(encrypted), cipher);
	}
}
