// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1;

import java.util.HashMap;
import java.util.Map;

public class ObjectID {

	private static final Map<String, String> NAMES = new HashMap<>();

	static {
		String[][] names = {
			{"2.5.4.3", "commonName"}, {"2.5.4.5", "serialNumber"}, {"2.5.4.6", "country"},
			{"2.5.4.7", "locality"}, {"2.5.4.8", "stateOrProvince"}, {"2.5.4.10", "organization"},
			{"2.5.4.11", "organizationalUnit"}, {"1.2.840.113549.1.9.1", "emailAddress"},
			{"1.3.6.1.5.5.7.2.1", "id-qt-cps"}, {"1.3.6.1.5.5.7.2.2", "id-qt-unotice"},
			{"1.3.6.1.5.5.7.9.1", "dateOfBirth"}, {"1.3.6.1.5.5.7.48.1", "ocsp"},
			{"1.3.6.1.5.5.7.48.2", "caIssuers"}, {"1.3.6.1.5.5.7.48.3", "timeStamping"},
			{"1.3.6.1.5.5.7.3.1", "serverAuth"}, {"1.3.6.1.5.5.7.3.2", "clientAuth"},
			{"1.3.6.1.5.5.7.3.3", "codeSigning"}, {"1.3.6.1.5.5.7.3.4", "emailProtection"},
			{"1.3.6.1.5.5.7.3.8", "timeStamping"}, {"1.3.6.1.5.5.7.3.9", "ocspSigning"},
			{"2.5.29.9", "SubjectDirectoryAttributes"}, {"2.5.29.14", "SubjectKeyIdentifier"},
			{"2.5.29.15", "KeyUsage"}, {"2.5.29.17", "SubjectAltName"}, {"2.5.29.18", "IssuerAltName"},
			{"2.5.29.19", "BasicConstraints"}, {"2.5.29.20", "CRLNumber"}, {"2.5.29.31", "CRLDistributionPoints"},
			{"2.5.29.32", "CertificatePolicies"}, {"2.5.29.35", "AuthorityKeyIdentifier"},
			{"2.5.29.37", "ExtendedKeyUsage"}, {"1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess"},
			{"1.3.6.1.5.5.7.1.3", "QCStatements"}, {"1.3.6.1.5.5.7.1.11", "SubjectInfoAccess"},
			{"2.16.840.1.113730.1.1", "NetscapeCertType"}, {"0.4.0.1862.1.1", "QcCompliance"},
		};
		for (String[] n : names) {
			NAMES.put(n[0], n[1]);
		}
	}

	public static final ObjectID id_pkix_unotice = new ObjectID("1.3.6.1.5.5.7.2.2");
	public static final ObjectID dateOfBirth = new ObjectID("1.3.6.1.5.5.7.9.1");
	public static final ObjectID country = new ObjectID("2.5.4.6");
	public static final ObjectID organization = new ObjectID("2.5.4.10");
	public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11");
	public static final ObjectID commonName = new ObjectID("2.5.4.3");
	public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1");
	public static final ObjectID locality = new ObjectID("2.5.4.7");
	public static final ObjectID stateOrProvince = new ObjectID("2.5.4.8");
	public static final ObjectID caIssuers = new ObjectID("1.3.6.1.5.5.7.48.2");

	private final String id;

	public ObjectID(String oid) {
		this.id = oid.trim();
	}

	/** Bridge: the dotted OID string. */
	public String getID() {
		return id;
	}

	/**
	 * Names come only from the table above, which holds far fewer OIDs than the library registers;
	 * any OID missing from that table gives back its dotted ID here, even one the library itself
	 * would name.
	 */
	public String getName() {
		String name = NAMES.get(id);
		return name != null ? name : id;
	}

	public boolean equals(Object o) {
		return o instanceof ObjectID && ((ObjectID)o).id.equals(id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return getName();
	}
}
