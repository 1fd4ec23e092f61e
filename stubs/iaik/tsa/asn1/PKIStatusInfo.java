// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.tsa.asn1;

import org.bouncycastle.asn1.ASN1BitString;

public class PKIStatusInfo {
	private final org.bouncycastle.asn1.cmp.PKIStatusInfo info;

	PKIStatusInfo(org.bouncycastle.asn1.cmp.PKIStatusInfo info) {
		this.info = info;
	}

	public PKIStatus getPKIStatus() {
		return new PKIStatus(info.getStatus().intValue());
	}

	// null when the failInfo field is absent or no bit is set
	public PKIFailureInfo getPKIFailureInfo() {
		ASN1BitString bits = info.getFailInfo();
		if (bits == null)
			return null;
		byte[] octets = bits.getBytes();
		for (int n = 0; n < octets.length * 8; n++) {
			if ((octets[n / 8] & (0x80 >> (n % 8))) != 0)
				return new PKIFailureInfo(n);
		}
		return null;
	}
}
