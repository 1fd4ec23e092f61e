// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7 SignerInfo. One built by the caller is signed (digest with RSA) when the SignedData is written;
 * one decoded from a SignedData keeps its encoding.
 */
public class SignerInfo {

	private final IssuerAndSerialNumber issuerAndSerialNumber;
	private final AlgorithmID digestAlgorithmID;
	private final PrivateKey privateKey;
	/** The structure as decoded or as last signed. */
	org.bouncycastle.asn1.cms.SignerInfo encoded;

	public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.digestAlgorithmID = digestAlgorithm;
		this.privateKey = privateKey;
	}

	/** From a decoded structure; signers identified by a key identifier have no IssuerAndSerialNumber. */
	SignerInfo(org.bouncycastle.asn1.cms.SignerInfo value) throws IOException {
		SignerIdentifier sid = value.getSID();
		this.issuerAndSerialNumber = sid.isTagged() ? null
			: new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(sid.getId()));
		this.digestAlgorithmID = null;
		this.privateKey = null;
		this.encoded = value;
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}

	/** True for a signer added by the caller, signed on every write. */
	boolean isNew() {
		return privateKey != null;
	}

	AlgorithmIdentifier digestAlgorithm() throws NoSuchAlgorithmException {
		if (encoded != null && privateKey == null)
			return encoded.getDigestAlgorithm();
		return PKCS7Support.digestAlgorithm(digestAlgorithmID);
	}

	/**
	 * Signs the content: with authenticated attributes (content type, signing time, message digest) for
	 * SignedData, over the content digest itself otherwise. The RSA signature is encrypted with
	 * digestEncryption when that is given (signed-and-enveloped data, RFC 2315 section 11).
	 */
	org.bouncycastle.asn1.cms.SignerInfo sign(ASN1ObjectIdentifier contentType, byte[] content, boolean attributes,
			Cipher digestEncryption) throws GeneralSecurityException, IOException {
		AlgorithmIdentifier digestAlgorithm = digestAlgorithm();
		byte[] digest = PKCS7Support.digest(digestAlgorithm, content);
		ASN1Set signedAttributes = null;
		if (attributes) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
			v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
			v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
			signedAttributes = new DERSet(v);
			digest = PKCS7Support.digest(digestAlgorithm, signedAttributes.getEncoded(ASN1Encoding.DER));
		}
		byte[] signature = PKCS7Support.rsaSign(privateKey, digestAlgorithm, digest);
		if (digestEncryption != null)
			signature = digestEncryption.doFinal(signature);
		encoded = new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(issuerAndSerialNumber.toASN1()),
			digestAlgorithm, signedAttributes, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
			new DEROctetString(signature), (ASN1Set) null);
		return encoded;
	}
}
