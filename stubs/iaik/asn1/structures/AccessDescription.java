// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class AccessDescription {

	private final ObjectID accessMethod;
	private final GeneralName accessLocation;

	/** Used by the extension decoders of this stand-in (iaik.x509.extensions). */
	protected AccessDescription(ObjectID accessMethod, GeneralName accessLocation) {
		this.accessMethod = accessMethod;
		this.accessLocation = accessLocation;
	}

	public GeneralName getAccessLocation() {
		return accessLocation;
	}

	public String toString() {
		return accessMethod.getName() + ": " + accessLocation;
	}
}
