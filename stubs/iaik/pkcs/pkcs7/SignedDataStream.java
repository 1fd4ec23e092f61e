// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * PKCS#7 SignedData: parsed from a bare SignedData, completed by decode() for a detached signature, or
 * created over a content stream (mode 1: content included, mode 2: detached). The content read through
 * getInputStream() is kept in memory; signatures are computed when the structure is written.
 */
public class SignedDataStream {

	ASN1ObjectIdentifier contentType = CMSObjectIdentifiers.data;
	boolean detached;
	final List<AlgorithmIdentifier> digestAlgorithms = new ArrayList<>();
	final List<SignerInfo> signerInfos = new ArrayList<>();
	X509Certificate[] certificates = new X509Certificate[0];
	ASN1Set crls;
	/**
	 * Unlike the iaik class, which digests the content while the caller reads it through
	 * getInputStream(), this stub keeps every content byte in memory in the Tee and digests it
	 * only when verify or writeTo runs, so heap use grows with the content size.
	 */
	PKCS7Support.Tee content = new PKCS7Support.Tee(null);
	private int blockSize = 1024;

	/** For SignedAndEnvelopedDataStream. */
	SignedDataStream() {
		PKCS7Support.provider();
	}

	public SignedDataStream(InputStream in) throws PKCSParsingException, IOException {
		this();
		ASN1Primitive value = PKCS7Support.read(in);
		SignedData signedData;
		try {
			signedData = SignedData.getInstance(value);
		} catch (RuntimeException e) {
			throw new IOException("not a PKCS#7 SignedData: " + e.getMessage(), e);
		}
		decode(signedData, true);
	}

	public SignedDataStream(InputStream content, AlgorithmID[] hashAlgorithms) {
		this();
		setInputStream(content);
		detached = true;
		for (AlgorithmID id : hashAlgorithms) {
			try {
				addDigestAlgorithm(PKCS7Support.digestAlgorithm(id));
			} catch (NoSuchAlgorithmException e) {
				// a digest this provider lacks cannot be in use; decode() supplies the message's digests
			}
		}
	}

	public SignedDataStream(InputStream content, int mode) {
		this();
		setInputStream(content);
		detached = mode == 2;
	}

	public InputStream getInputStream() {
		return content;
	}

	public void setInputStream(InputStream in) {
		content = new PKCS7Support.Tee(in);
	}

	public void decode(InputStream in) throws PKCSParsingException {
		try {
			decode(SignedData.getInstance(PKCS7Support.read(in)), false);
		} catch (IOException | RuntimeException e) {
			throw PKCS7Support.parsing("not a PKCS#7 SignedData", e);
		}
	}

	/** Takes over digest algorithms, certificates and signers (and the content when takeContent). */
	void decode(SignedData signedData, boolean takeContent) throws PKCSParsingException {
		try {
			ContentInfo encap = signedData.getEncapContentInfo();
			contentType = encap.getContentType();
			if (takeContent) {
				ASN1Encodable eContent = encap.getContent();
				detached = eContent == null;
				byte[] bytes = eContent == null ? new byte[0] : eContent instanceof ASN1OctetString
					? ((ASN1OctetString) eContent).getOctets() : eContent.toASN1Primitive().getEncoded();
				setInputStream(new ByteArrayInputStream(bytes));
			}
			digestAlgorithms.clear();
			for (ASN1Encodable a : signedData.getDigestAlgorithms())
				digestAlgorithms.add(AlgorithmIdentifier.getInstance(a));
			certificates = certificates(signedData.getCertificates());
			crls = signedData.getCRLs();
			signerInfos.clear();
			for (ASN1Encodable s : signedData.getSignerInfos())
				signerInfos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(s)));
		} catch (IOException | CertificateException | RuntimeException e) {
			throw PKCS7Support.parsing("bad PKCS#7 SignedData", e);
		}
	}

	/** The X.509 certificates of a certificates field (other kinds are skipped). */
	static X509Certificate[] certificates(ASN1Set set) throws IOException, CertificateException {
		List<X509Certificate> list = new ArrayList<>();
		if (set != null) {
			for (ASN1Encodable c : set) {
				if (c.toASN1Primitive() instanceof ASN1Sequence)
					list.add(new X509Certificate(c.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
			}
		}
		return list.toArray(new X509Certificate[0]);
	}

	public X509Certificate[] getCertificates() {
		return certificates;
	}

	public void setCertificates(X509Certificate[] certificates) {
		this.certificates = certificates == null ? new X509Certificate[0] : certificates;
	}

	public SignerInfo[] getSignerInfos() {
		return signerInfos.toArray(new SignerInfo[0]);
	}

	public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
		addDigestAlgorithm(signerInfo.digestAlgorithm());
		signerInfos.add(signerInfo);
	}

	void addDigestAlgorithm(AlgorithmIdentifier algorithm) {
		for (AlgorithmIdentifier a : digestAlgorithms) {
			if (a.getAlgorithm().equals(algorithm.getAlgorithm()))
				return;
		}
		digestAlgorithms.add(algorithm);
	}

	public X509Certificate verify(int signerInfoIndex) throws SignatureException {
		org.bouncycastle.asn1.cms.SignerInfo signer = signerInfos.get(signerInfoIndex).encoded;
		if (signer == null)
			throw new SignatureException("signer " + signerInfoIndex + " has not been signed yet");
		try {
			SignedData one = new SignedData(new DLSet(), new ContentInfo(contentType, null), null, null, new DLSet(signer));
			// content.all() first reads whatever the caller left unread, so verification here also
			// works when the content stream was never drained; with the iaik class the content has
			// to be read completely before verify is called.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(contentType, content.all()),
				new ContentInfo(CMSObjectIdentifiers.signedData, one));
			SignerInformation information = cms.getSignerInfos().getSigners().iterator().next();
			for (X509Certificate certificate : certificates) {
				X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
				if (information.getSID().match(holder)) {
					if (information.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(holder)))
						return certificate;
					throw new SignatureException("the signature of signer " + signerInfoIndex + " is not valid");
				}
			}
			throw new SignatureException("the certificate of signer " + signerInfoIndex + " is not in the SignedData");
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			throw PKCS7Support.withCause(new SignatureException("signer " + signerInfoIndex + " does not verify: " + e), e);
		}
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getBlockSize() {
		return blockSize;
	}

	/** Writes the bare SignedData; the content octets are split into blocks of blockSize (if positive). */
	public void writeTo(OutputStream out, int blockSize) throws IOException {
		try {
			out.write(toASN1(blockSize).getEncoded(blockSize > 0 ? ASN1Encoding.BER : ASN1Encoding.DL));
		} catch (GeneralSecurityException e) {
			throw PKCS7Support.withCause(new IOException("cannot sign: " + e), e);
		}
	}

	/** The SignedData with the content read so far, signing the signers the caller added. */
	SignedData toASN1(int blockSize) throws GeneralSecurityException, IOException {
		// The same draining applies when writing: any unread content is pulled in here before the
		// signers are signed, and the whole content is then signed and embedded from the in-memory
		// buffer.
		byte[] data = content.all();
		ASN1EncodableVector signers = new ASN1EncodableVector();
		for (SignerInfo signerInfo : signerInfos)
			signers.add(signerInfo.isNew() ? signerInfo.sign(contentType, data, true, null) : signerInfo.encoded);
		ASN1OctetString eContent = detached ? null : blockSize > 0 ? new BEROctetString(data, blockSize) : new DEROctetString(data);
		return new SignedData(new DLSet(digestAlgorithms.toArray(new AlgorithmIdentifier[0])),
			new ContentInfo(contentType, eContent), certificateSet(), crls, new DLSet(signers));
	}

	/** The certificates field (null when there are none). */
	ASN1Set certificateSet() throws IOException {
		if (certificates.length == 0)
			return null;
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (X509Certificate certificate : certificates)
			v.add(ASN1Primitive.fromByteArray(certificate.toByteArray()));
		return new DLSet(v);
	}
}
