// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UTCTime;

public class ASN1Object {

	private final ASN1Primitive value;

	/** Bridge: wraps a Bouncy Castle ASN.1 value. */
	public ASN1Object(ASN1Encodable value) {
		this.value = value.toASN1Primitive();
	}

	/** Bridge: the Bouncy Castle form of this value. */
	public ASN1Primitive toASN1Primitive() {
		return value;
	}

	public Object getValue() {
		if (value instanceof ASN1String) {
			return ((ASN1String)value).getString();
		}
		if (value instanceof ASN1GeneralizedTime || value instanceof ASN1UTCTime) {
			return timeText(value);
		}
		if (value instanceof ASN1Integer) {
			return ((ASN1Integer)value).getValue();
		}
		if (value instanceof ASN1Enumerated) {
			return ((ASN1Enumerated)value).getValue();
		}
		if (value instanceof ASN1Boolean) {
			return Boolean.valueOf(((ASN1Boolean)value).isTrue());
		}
		if (value instanceof ASN1ObjectIdentifier) {
			return new ObjectID(((ASN1ObjectIdentifier)value).getId());
		}
		if (value instanceof ASN1OctetString) {
			return ((ASN1OctetString)value).getOctets();
		}
		return value;
	}

	/** The time exactly as encoded (e.g. "19700101120000Z"). */
	static String timeText(ASN1Primitive time) {
		try {
			byte[] der = time.getEncoded("DER");
			return new String(der, 2, der.length - 2, "US-ASCII");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return String.valueOf(getValue());
	}
}
