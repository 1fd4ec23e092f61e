// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.util.HashMap;
import java.util.Map;

public class AlgorithmID {

	// dotted OID -> { readable name, JCA name }
	private static final Map<String, String[]> NAMES = new HashMap<>();

	static {
		String[][] table = {
			{"1.2.840.113549.2.2", "MD2", "MD2"},
			{"1.2.840.113549.2.5", "MD5", "MD5"},
			{"1.3.14.3.2.26", "SHA-1", "SHA-1"},
			{"2.16.840.1.101.3.4.2.4", "SHA-224", "SHA-224"},
			{"2.16.840.1.101.3.4.2.1", "SHA-256", "SHA-256"},
			{"2.16.840.1.101.3.4.2.2", "SHA-384", "SHA-384"},
			{"2.16.840.1.101.3.4.2.3", "SHA-512", "SHA-512"},
			{"1.3.36.3.2.1", "RIPEMD-160", "RIPEMD160"},
			{"1.2.840.113549.1.1.1", "rsaEncryption", "RSA"},
			{"1.2.840.113549.1.1.2", "md2WithRSAEncryption", "MD2withRSA"},
			{"1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5withRSA"},
			{"1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA"},
			{"1.2.840.113549.1.1.14", "sha224WithRSAEncryption", "SHA224withRSA"},
			{"1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA"},
			{"1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA384withRSA"},
			{"1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA512withRSA"},
			{"1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding"},
		};
		for (String[] t : table) {
			NAMES.put(t[0], new String[] {t[1], t[2]});
		}
	}

	public static final AlgorithmID rsaEncryption = new AlgorithmID(new ObjectID("1.2.840.113549.1.1.1"));
	public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID(new ObjectID("1.2.840.113549.1.1.5"));
	public static final AlgorithmID sha1 = new AlgorithmID(new ObjectID("1.3.14.3.2.26"));
	public static final AlgorithmID md2 = new AlgorithmID(new ObjectID("1.2.840.113549.2.2"));
	public static final AlgorithmID md5 = new AlgorithmID(new ObjectID("1.2.840.113549.2.5"));
	public static final AlgorithmID des_EDE3_CBC = new AlgorithmID(new ObjectID("1.2.840.113549.3.7"));

	private final ObjectID algorithm;

	/** Bridge: algorithm identifier for the given OID. */
	public AlgorithmID(ObjectID algorithm) {
		this.algorithm = algorithm;
	}

	/** Bridge: the algorithm OID. */
	public ObjectID getAlgorithm() {
		return algorithm;
	}

	/**
	 * Only the 17 OIDs in the table above get names here, far fewer than the library knows; for
	 * any other OID, both getName and getImplementationName return the dotted OID string.
	 */
	public String getName() {
		String[] n = NAMES.get(algorithm.getID());
		return n != null ? n[0] : algorithm.getID();
	}

	public String getImplementationName() {
		String[] n = NAMES.get(algorithm.getID());
		return n != null ? n[1] : algorithm.getID();
	}

	public boolean equals(Object o) {
		return o instanceof AlgorithmID && ((AlgorithmID)o).algorithm.equals(algorithm);
	}

	public int hashCode() {
		return algorithm.hashCode();
	}

	public String toString() {
		return getName();
	}
}
