// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.ocsp;

public class Request {
	private final ReqCert reqCert;

	public Request(ReqCert reqCert) {
		this.reqCert = reqCert;
	}

	ReqCert getReqCert() {
		return reqCert;
	}
}
