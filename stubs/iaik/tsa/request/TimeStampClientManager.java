// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.tsa.request;

import iaik.tsa.asn1.TimeStampReq;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class TimeStampClientManager {
	public TimeStampClientManager() {
	}

	// request whose message imprint is the SHA-1 digest of data
	public TimeStampReq generateTimeStampReq(byte[] data) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		AlgorithmIdentifier sha1 = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
		return new TimeStampReq(new MessageImprint(sha1, digest));
	}
}
