// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1GeneralizedTime;

public class GeneralizedTime extends ASN1Object {

	public GeneralizedTime(String time) {
		super(new ASN1GeneralizedTime(time));
	}

	/** The time text as encoded, e.g. "19700101120000Z". */
	public Object getValue() {
		return timeText(toASN1Primitive());
	}
}
