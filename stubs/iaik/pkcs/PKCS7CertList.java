// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;

/**
 * A "certs-only" PKCS#7: ContentInfo(SignedData) carrying certificates and no signers.
 */
public class PKCS7CertList {

	private final X509Certificate[] certificates;

	public PKCS7CertList(InputStream in) throws PKCSParsingException {
		List<X509Certificate> list = new ArrayList<>();
		try (ASN1InputStream asn1 = new ASN1InputStream(in.readAllBytes())) {
			ContentInfo contentInfo = ContentInfo.getInstance(asn1.readObject());
			if (!CMSObjectIdentifiers.signedData.equals(contentInfo.getContentType()))
				throw new PKCSParsingException("not a PKCS#7 SignedData but " + contentInfo.getContentType());
			SignedData signedData = SignedData.getInstance(contentInfo.getContent());
			if (signedData.getCertificates() != null) {
				for (ASN1Encodable c : signedData.getCertificates()) {
					if (c.toASN1Primitive() instanceof ASN1Sequence)
						list.add(new X509Certificate(c.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
				}
			}
		} catch (IOException | CertificateException | RuntimeException e) {
			PKCSParsingException pe = new PKCSParsingException("not a certs-only PKCS#7: " + e);
			pe.initCause(e);
			throw pe;
		}
		certificates = list.toArray(new X509Certificate[0]);
	}

	/** The certificates in the order of the encoding. */
	public X509Certificate[] getCertificateList() {
		return certificates;
	}
}
