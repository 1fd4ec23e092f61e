// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1;

import iaik.utils.ASN1InputStream;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1 {
	private final ASN1Primitive value;

	public ASN1(ASN1InputStream in) throws CodingException {
		value = DerCoder.read(in);
	}

	public ASN1Object toASN1Object() {
		return new ASN1Object(value);
	}

	// the encoding as read (DER input gives back the same DER bytes)
	public byte[] toByteArray() throws CodingException {
		try {
			return value.getEncoded();
		} catch (IOException e) {
			throw new CodingException("cannot encode ASN.1 value: " + e.getMessage());
		}
	}
}
