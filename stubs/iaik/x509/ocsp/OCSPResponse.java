// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.ocsp;

import iaik.asn1.CodingException;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {
	private final OCSPResp resp;
	private final byte[] encoded;

	public OCSPResponse(byte[] encoded) throws CodingException {
		try {
			resp = new OCSPResp(encoded);
		} catch (IOException | RuntimeException e) {
			throw new CodingException("not an OCSPResponse: " + e.getMessage());
		}
		this.encoded = encoded.clone();
	}

	// the BasicOCSPResponse of a successful response
	public Object getResponse() throws UnknownResponseException {
		if (resp.getStatus() != OCSPResp.SUCCESSFUL)
			throw new UnknownResponseException("OCSP response status " + resp.getStatus() + " (not successful)");
		Object inner;
		try {
			inner = resp.getResponseObject();
		} catch (org.bouncycastle.cert.ocsp.OCSPException | RuntimeException e) {
			throw new UnknownResponseException("cannot decode OCSP response: " + e.getMessage());
		}
		if (!(inner instanceof BasicOCSPResp))
			throw new UnknownResponseException("not a basic OCSP response");
		return new BasicOCSPResponse((BasicOCSPResp) inner);
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(encoded);
	}
}
