// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class OCSPRequest {
	private Request[] requests = new Request[0];
	private GeneralName requestorName;
	private X509Certificate[] certificates;
	private OCSPReq signed;

	public OCSPRequest() {
	}

	public void setRequestList(Request[] requests) {
		this.requests = requests;
		signed = null;
	}

	// a directoryName (its getName() is a Name)
	public void setRequestorName(GeneralName requestorName) {
		this.requestorName = requestorName;
		signed = null;
	}

	// certificates sent with the signature
	public void setCertificates(X509Certificate[] certificates) {
		this.certificates = certificates;
		signed = null;
	}

	public void sign(AlgorithmID signatureAlgorithm, PrivateKey key) throws OCSPException {
		try {
			ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm.getImplementationName()).build(key);
			X509CertificateHolder[] chain = new X509CertificateHolder[certificates == null ? 0 : certificates.length];
			for (int i = 0; i < chain.length; i++)
				chain[i] = new X509CertificateHolder(certificates[i].getEncoded());
			signed = builder().build(signer, chain);
		} catch (OperatorCreationException | CertificateEncodingException | IOException
				| org.bouncycastle.cert.ocsp.OCSPException | RuntimeException e) {
			throw new OCSPException("cannot sign OCSP request: " + e.getMessage());
		}
	}

	// bridge: the DER encoding (signed if sign() was called last), used by iaik.x509.ocsp.net.HttpOCSPRequest
	public byte[] getEncoded() throws IOException {
		try {
			return signed != null ? signed.getEncoded() : builder().build().getEncoded();
		} catch (org.bouncycastle.cert.ocsp.OCSPException e) {
			throw new IOException("cannot encode OCSP request: " + e.getMessage());
		}
	}

	private OCSPReqBuilder builder() {
		OCSPReqBuilder builder = new OCSPReqBuilder();
		for (Request request : requests)
			builder.addRequest(request.getReqCert().getCertID().toBC());
		if (requestorName != null) {
			// A requestorName that is not a directoryName fails here with a ClassCastException.
			// sign turns that into an OCSPException, but getEncoded lets it through, although RFC
			// 6960 allows any GeneralName as requestorName.
			Name name = (Name) requestorName.getName();
			builder.setRequestorName(new org.bouncycastle.asn1.x509.GeneralName(
					requestorName.getType(), X500Name.getInstance(name.getEncoded())));
		}
		return builder;
	}
}
