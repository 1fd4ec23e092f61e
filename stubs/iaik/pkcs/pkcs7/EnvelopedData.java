// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * PKCS#7 EnvelopedData built in memory: the content encrypted with a fresh key of the given algorithm,
 * the key transported (RSA) to each recipient. Encoded as ContentInfo(EnvelopedData).
 */
public class EnvelopedData {

	private final byte[] content;
	private final ASN1ObjectIdentifier algorithm;
	private final byte[] contentKey;
	private final Cipher cipher;
	private RecipientInfo[] recipients = new RecipientInfo[0];

	public EnvelopedData(byte[] content, AlgorithmID contentEncryptionAlgorithm) throws NoSuchAlgorithmException {
		this.content = content;
		this.algorithm = new ASN1ObjectIdentifier(contentEncryptionAlgorithm.getAlgorithm().getID());
		this.contentKey = PKCS7Support.newContentKey(algorithm);
		try {
			this.cipher = PKCS7Support.encryptCipher(algorithm, contentKey);
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw PKCS7Support.withCause(new NoSuchAlgorithmException("cannot use " + contentEncryptionAlgorithm + ": " + e), e);
		}
	}

	public void setRecipientInfos(RecipientInfo[] recipients) {
		this.recipients = recipients;
	}

	public byte[] getEncoded() throws PKCSException {
		try {
			ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
			for (RecipientInfo recipient : recipients)
				recipientInfos.add(new org.bouncycastle.asn1.cms.RecipientInfo(recipient.encode(contentKey)));
			EncryptedContentInfo encryptedContent = new EncryptedContentInfo(CMSObjectIdentifiers.data,
				PKCS7Support.contentAlgorithm(algorithm, cipher), new DEROctetString(cipher.doFinal(content)));
			org.bouncycastle.asn1.cms.EnvelopedData envelopedData = new org.bouncycastle.asn1.cms.EnvelopedData(
				null, new DLSet(recipientInfos), encryptedContent, (ASN1Set) null);
			return new ContentInfo(CMSObjectIdentifiers.envelopedData, envelopedData).getEncoded(ASN1Encoding.DER);
		} catch (GeneralSecurityException | IOException e) {
			throw PKCS7Support.withCause(new PKCSException("cannot build the EnvelopedData: " + e), e);
		}
	}
}
