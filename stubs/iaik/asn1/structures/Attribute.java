// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.CodingException;

public class Attribute {

	private final AttributeValue value;

	public Attribute(AttributeValue value) throws CodingException {
		if (value == null || value.getAttributeType() == null) {
			throw new CodingException("attribute value without a type");
		}
		this.value = value;
	}

	public AttributeValue getAttributeValue() {
		return value;
	}

	public String toString() {
		return value.getAttributeType().getName();
	}
}
