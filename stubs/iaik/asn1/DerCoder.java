// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1;

import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Primitive;

public class DerCoder {
	public static ASN1Object decode(ASN1InputStream in) throws CodingException {
		return new ASN1Object(read(in));
	}

	// reads exactly one encoded value from the stream
	static ASN1Primitive read(InputStream in) throws CodingException {
		ASN1Primitive value;
		try {
			value = new org.bouncycastle.asn1.ASN1InputStream(in).readObject();
		} catch (IOException | RuntimeException e) {
			throw new CodingException("cannot decode ASN.1 value: " + e.getMessage());
		}
		if (value == null)
			throw new CodingException("no ASN.1 value in the stream");
		return value;
	}
}
