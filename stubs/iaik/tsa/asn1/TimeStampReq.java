// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.tsa.asn1;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encoding;

public class TimeStampReq {
	private final org.bouncycastle.asn1.tsp.MessageImprint imprint;
	private boolean certReq;

	// bridge: request for the given message imprint (used by iaik.tsa.request.TimeStampClientManager)
	public TimeStampReq(org.bouncycastle.asn1.tsp.MessageImprint imprint) {
		this.imprint = imprint;
	}

	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}

	public MessageImprint getMessageImprint() {
		return new MessageImprint(imprint);
	}

	// null: the stand-in's requests carry no nonce
	public BigInteger getNonce() {
		return null;
	}

	public byte[] getEncoded() throws IOException {
		org.bouncycastle.asn1.tsp.TimeStampReq req = new org.bouncycastle.asn1.tsp.TimeStampReq(
				imprint, null, null, certReq ? ASN1Boolean.TRUE : null, null);
		return req.getEncoded(ASN1Encoding.DER);
	}
}
