// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.ocsp;

public class ReqCert {
	private final Object reqCert;

	// type 0: reqCert is a CertID (the only form this project uses)
	public ReqCert(int type, Object reqCert) {
		if (type != 0 || !(reqCert instanceof CertID))
			throw new IllegalArgumentException("only the CertID form (type 0) is supported");
		this.reqCert = reqCert;
	}

	public Object getReqCert() {
		return reqCert;
	}

	CertID getCertID() {
		return (CertID) reqCert;
	}
}
