// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7 signedAndEnvelopedData (RFC 2315 section 11), as ContentInfo(1.2.840.113549.1.7.4):
 * version 1, recipientInfos, digestAlgorithms, encryptedContentInfo, [0] certificates, signerInfos.
 * Each encryptedDigest is the RSA signature over the DigestInfo of the content digest, itself encrypted
 * with the content-encryption key (same algorithm and IV as the content), as RFC 2315 says.
 */
public class SignedAndEnvelopedDataStream extends SignedDataStream {

	private final List<RecipientInfo> recipients = new ArrayList<>();
	private ASN1ObjectIdentifier contentEncryption;
	private EncryptedContentInfo encryptedContentInfo;
	private byte[] contentKey;

	/** Parses what writeTo produced; the content is read after setupCipher. */
	public SignedAndEnvelopedDataStream(InputStream in) throws PKCSParsingException {
		super();
		try {
			// The complete encoding is read into memory here, unlike the iaik stream class, which
			// parses the content as it is read.
			ContentInfo contentInfo = ContentInfo.getInstance(PKCS7Support.read(in));
			if (!PKCSObjectIdentifiers.signedAndEnvelopedData.equals(contentInfo.getContentType()))
				throw new PKCSParsingException("not a PKCS#7 SignedAndEnvelopedData but " + contentInfo.getContentType());
			ASN1Sequence sequence = ASN1Sequence.getInstance(contentInfo.getContent());
			int i = 0;
			ASN1Integer.getInstance(sequence.getObjectAt(i++));
			recipients.addAll(Arrays.asList(EnvelopedDataStream.recipients(ASN1Set.getInstance(sequence.getObjectAt(i++)))));
			for (ASN1Encodable a : ASN1Set.getInstance(sequence.getObjectAt(i++)))
				digestAlgorithms.add(AlgorithmIdentifier.getInstance(a));
			encryptedContentInfo = EncryptedContentInfo.getInstance(sequence.getObjectAt(i++));
			contentType = encryptedContentInfo.getContentType();
			for (; sequence.getObjectAt(i) instanceof ASN1TaggedObject; i++) {
				ASN1TaggedObject tagged = (ASN1TaggedObject) sequence.getObjectAt(i);
				if (tagged.getTagNo() == 0)
					certificates = certificates(ASN1Set.getInstance(tagged, false));
				else
					crls = ASN1Set.getInstance(tagged, false);
			}
			for (ASN1Encodable s : ASN1Set.getInstance(sequence.getObjectAt(i)))
				signerInfos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(s)));
		} catch (IOException | CertificateException | RuntimeException e) {
			throw PKCS7Support.parsing("not a PKCS#7 SignedAndEnvelopedData", e);
		}
	}

	/** Creates one over the content, encrypted with a fresh key of the given algorithm when written. */
	public SignedAndEnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm) throws NoSuchAlgorithmException {
		super();
		setInputStream(content);
		contentEncryption = new ASN1ObjectIdentifier(contentEncryptionAlgorithm.getAlgorithm().getID());
		contentKey = PKCS7Support.newContentKey(contentEncryption);
	}

	public RecipientInfo[] getRecipientInfos() {
		return recipients.toArray(new RecipientInfo[0]);
	}

	public void addRecipientInfo(RecipientInfo recipient) {
		recipients.add(recipient);
	}

	/** Decrypts the content-encryption key; getInputStream() then yields the decrypted content. */
	public void setupCipher(PrivateKey key, int recipientInfoIndex)
			throws NoSuchAlgorithmException, InvalidKeyException, PKCSException {
		byte[] decrypted = recipients.get(recipientInfoIndex).decryptKey(key);
		Cipher cipher = EnvelopedDataStream.contentCipher(encryptedContentInfo, decrypted);
		contentKey = decrypted;
		setInputStream(EnvelopedDataStream.decrypting(encryptedContentInfo, cipher));
	}

	/** Verifies signer i over the decrypted content (after setupCipher) and returns its certificate. */
	@Override
	public X509Certificate verify(int signerInfoIndex) throws SignatureException {
		SignerInfo signerInfo = signerInfos.get(signerInfoIndex);
		org.bouncycastle.asn1.cms.SignerInfo signer = signerInfo.encoded;
		if (signer == null || encryptedContentInfo == null || contentKey == null)
			throw new SignatureException("signer " + signerInfoIndex + " cannot be verified: no decrypted content");
		try {
			byte[] signature = EnvelopedDataStream.contentCipher(encryptedContentInfo, contentKey)
				.doFinal(signer.getEncryptedDigest().getOctets());
			byte[] digest = PKCS7Support.digest(signer.getDigestAlgorithm(), content.all());
			ASN1Set attributes = signer.getAuthenticatedAttributes();
			if (attributes != null) {
				Attribute messageDigest = new AttributeTable(attributes).get(CMSAttributes.messageDigest);
				if (messageDigest == null || !MessageDigest.isEqual(digest,
						ASN1OctetString.getInstance(messageDigest.getAttrValues().getObjectAt(0)).getOctets()))
					throw new SignatureException("the content of signer " + signerInfoIndex + " has been altered");
				digest = PKCS7Support.digest(signer.getDigestAlgorithm(), attributes.getEncoded(ASN1Encoding.DER));
			}
			IssuerAndSerialNumber id = signerInfo.getIssuerAndSerialNumber();
			for (X509Certificate certificate : certificates) {
				if (id != null && id.getSerialNumber().equals(certificate.getSerialNumber())
						&& id.getIssuer().equals(new Name(certificate.getIssuerX500Principal().getEncoded()))) {
					if (PKCS7Support.rsaVerify(certificate.getPublicKey(), digest, signature))
						return certificate;
					throw new SignatureException("the signature of signer " + signerInfoIndex + " is not valid");
				}
			}
			throw new SignatureException("the certificate of signer " + signerInfoIndex + " is not included");
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			throw PKCS7Support.withCause(new SignatureException("signer " + signerInfoIndex + " does not verify: " + e), e);
		}
	}

	/** Writes ContentInfo(SignedAndEnvelopedData); the encrypted content is split into blocks of blockSize (if positive). */
	@Override
	public void writeTo(OutputStream out, int blockSize) throws IOException {
		// The entire content is buffered and encrypted in one step before anything is written,
		// whereas the iaik stream class encrypts and writes the content as it reads it.
		byte[] data = content.all();
		try {
			Cipher cipher = PKCS7Support.encryptCipher(contentEncryption, contentKey);
			AlgorithmIdentifier algorithm = PKCS7Support.contentAlgorithm(contentEncryption, cipher);
			byte[] encrypted = cipher.doFinal(data);
			Cipher digestEncryption = Cipher.getInstance(contentEncryption.getId(), "BC");
			digestEncryption.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, contentEncryption.getId()), cipher.getParameters());

			ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
			for (RecipientInfo recipient : recipients)
				recipientInfos.add(recipient.encode(contentKey));
			ASN1EncodableVector signers = new ASN1EncodableVector();
			for (SignerInfo signerInfo : signerInfos)
				signers.add(signerInfo.isNew() ? signerInfo.sign(contentType, data, false, digestEncryption) : signerInfo.encoded);

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new ASN1Integer(1));
			v.add(new DLSet(recipientInfos));
			v.add(new DLSet(digestAlgorithms.toArray(new AlgorithmIdentifier[0])));
			v.add(new EncryptedContentInfo(contentType, algorithm,
				blockSize > 0 ? new BEROctetString(encrypted, blockSize) : new DEROctetString(encrypted)));
			ASN1Set certificateSet = certificateSet();
			if (certificateSet != null)
				v.add(new DLTaggedObject(false, 0, certificateSet));
			if (crls != null)
				v.add(new DLTaggedObject(false, 1, crls));
			v.add(new DLSet(signers));
			out.write(new ContentInfo(PKCSObjectIdentifiers.signedAndEnvelopedData, blockSize > 0 ? new BERSequence(v) : new DLSequence(v))
				.getEncoded(blockSize > 0 ? ASN1Encoding.BER : ASN1Encoding.DL));
		} catch (GeneralSecurityException e) {
			throw PKCS7Support.withCause(new IOException("cannot sign and envelope: " + e), e);
		}
	}
}
