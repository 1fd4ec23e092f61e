// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.tsa.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

public class TimeStampResp {
	private final org.bouncycastle.asn1.tsp.TimeStampResp resp;
	private final ASN1Primitive encoded;

	public TimeStampResp(ASN1Object obj) throws CodingException {
		encoded = obj.toASN1Primitive();
		try {
			resp = org.bouncycastle.asn1.tsp.TimeStampResp.getInstance(encoded);
			resp.getStatus().getStatus();
		} catch (RuntimeException e) {
			throw new CodingException("not a TimeStampResp: " + e.getMessage());
		}
	}

	public PKIStatusInfo getPKIStatusInfo() {
		return new PKIStatusInfo(resp.getStatus());
	}

	// an iaik.cms.ContentInfo, or null when the response carries no token
	public Object getTimeStampToken() {
		if (resp.getTimeStampToken() == null)
			return null;
		return new ContentInfo(resp.getTimeStampToken());
	}

	public byte[] getEncoded() throws CMSException {
		try {
			return encoded.getEncoded();
		} catch (IOException e) {
			throw new CMSException("cannot encode TimeStampResp: " + e.getMessage());
		}
	}
}
