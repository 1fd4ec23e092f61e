// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.ocsp.net;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpOCSPRequest {
	private final URL url;
	private OCSPResponse response;

	public HttpOCSPRequest(URL url) {
		this.url = url;
	}

	// POSTs the request (application/ocsp-request) and parses the reply; connection refused is a ConnectException
	public void postRequest(OCSPRequest request) throws IOException {
		response = null;
		byte[] body = request.getEncoded();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/ocsp-request");
			connection.setRequestProperty("Accept", "application/ocsp-response");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("OCSP responder answered HTTP " + code + " " + connection.getResponseMessage());
			byte[] reply;
			try (InputStream in = connection.getInputStream()) {
				reply = in.readAllBytes();
			}
			try {
				response = new OCSPResponse(reply);
			} catch (CodingException e) {
				throw new IOException("unusable OCSP response: " + e.getMessage());
			}
		} finally {
			connection.disconnect();
		}
	}

	// the response parsed by the last postRequest
	public OCSPResponse getOCSPResponse() {
		return response;
	}
}
