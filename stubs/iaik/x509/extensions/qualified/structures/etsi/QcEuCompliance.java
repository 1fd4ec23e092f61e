// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ObjectID;

public class QcEuCompliance {

	public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.1");
}
