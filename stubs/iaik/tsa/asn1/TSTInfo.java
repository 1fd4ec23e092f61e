// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.tsa.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.math.BigInteger;

public class TSTInfo {
	private final org.bouncycastle.asn1.tsp.TSTInfo info;

	public TSTInfo(ASN1Object obj) throws CodingException {
		try {
			info = org.bouncycastle.asn1.tsp.TSTInfo.getInstance(obj.toASN1Primitive());
		} catch (RuntimeException e) {
			throw new CodingException("not a TSTInfo: " + e.getMessage());
		}
	}

	public MessageImprint getMessageImprint() {
		return new MessageImprint(info.getMessageImprint());
	}

	public BigInteger getSerialNumber() {
		return info.getSerialNumber().getValue();
	}

	// null when the token carries no nonce
	public BigInteger getNonce() {
		return info.getNonce() == null ? null : info.getNonce().getValue();
	}

	// the GeneralizedTime text as encoded, e.g. "20261218004402Z"
	public String getGenTime() {
		return info.getGenTime().getTimeString();
	}
}
