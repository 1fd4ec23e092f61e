// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.ocsp;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class BasicOCSPResponse {
	private final BasicOCSPResp resp;

	BasicOCSPResponse(BasicOCSPResp resp) {
		this.resp = resp;
	}

	// the response for the CertID of reqCert, or null when there is none
	public SingleResponse getSingleResponse(ReqCert reqCert) {
		CertID wanted = reqCert.getCertID();
		for (SingleResp single : resp.getResponses()) {
			if (wanted.matches(new CertID(single.getCertID())))
				return new SingleResponse(single);
		}
		return null;
	}

	public SingleResponse[] getSingleResponses() {
		SingleResp[] singles = resp.getResponses();
		SingleResponse[] result = new SingleResponse[singles.length];
		for (int i = 0; i < singles.length; i++)
			result[i] = new SingleResponse(singles[i]);
		return result;
	}

	public Date getProducedAt() {
		return resp.getProducedAt();
	}

	// the certificates of the response, in response order
	public X509Certificate[] getCertificates() throws CertificateException {
		X509CertificateHolder[] holders = resp.getCerts();
		X509Certificate[] certs = new X509Certificate[holders.length];
		for (int i = 0; i < holders.length; i++) {
			try {
				certs[i] = new X509Certificate(holders[i].getEncoded());
			} catch (IOException e) {
				throw new CertificateException("cannot encode certificate: " + e.getMessage());
			}
		}
		return certs;
	}

	public void verify(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		ContentVerifierProvider verifier;
		try {
			verifier = new JcaContentVerifierProviderBuilder().build(key);
		} catch (OperatorCreationException e) {
			throw new InvalidKeyException("unusable key: " + e.getMessage());
		}
		boolean valid;
		try {
			valid = resp.isSignatureValid(verifier);
		} catch (org.bouncycastle.cert.ocsp.OCSPException e) {
			throw new SignatureException("cannot verify response signature: " + e.getMessage());
		}
		if (!valid)
			throw new SignatureException("OCSP response signature does not verify");
	}
}
