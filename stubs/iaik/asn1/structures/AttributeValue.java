// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public abstract class AttributeValue {

	public abstract ObjectID getAttributeType();

	public abstract ASN1Object toASN1Object() throws CodingException;
}
