// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class AuthorityInfoAccess extends InfoAccess {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1");

	protected ObjectID getObjectID() {
		return oid;
	}
}
