// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.ocsp;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

public class SingleResponse {
	private final SingleResp resp;

	SingleResponse(SingleResp resp) {
		this.resp = resp;
	}

	public CertStatus getCertStatus() {
		CertificateStatus status = resp.getCertStatus();
		if (status == CertificateStatus.GOOD)
			return new CertStatus("good");
		if (status instanceof RevokedStatus)
			return new CertStatus("revoked");
		return new CertStatus("unknown");
	}

	public ReqCert getReqCert() {
		return new ReqCert(0, new CertID(resp.getCertID()));
	}
}
