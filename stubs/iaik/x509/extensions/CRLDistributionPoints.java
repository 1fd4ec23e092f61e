// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class CRLDistributionPoints extends CRLDistPointsSyntax {

	public static final ObjectID oid = new ObjectID("2.5.29.31");

	protected ObjectID getObjectID() {
		return oid;
	}
}
