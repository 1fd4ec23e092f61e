// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class SubjectDirectoryAttributes extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.9");

	private ASN1Primitive value;
	private Attribute[] attributes;

	public Attribute[] getAttributes() {
		return attributes == null ? null : attributes.clone();
	}

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive v) {
		ASN1Sequence seq = ASN1Sequence.getInstance(v);
		Attribute[] result = new Attribute[seq.size()];
		for (int i = 0; i < result.length; i++) {
			org.bouncycastle.asn1.x509.Attribute a = org.bouncycastle.asn1.x509.Attribute.getInstance(seq.getObjectAt(i));
			try {
				// Only the first value in each attribute's SET OF values is kept here, although an
				// X.509 Attribute may hold several values.
				result[i] = new Attribute(new Value(new ObjectID(a.getAttrType().getId()), a.getAttrValues().getObjectAt(0)));
			} catch (CodingException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}
		attributes = result;
		value = v;
	}

	protected ASN1Encodable encode() {
		return value != null ? value : new DERSequence();
	}

	/** First value of a directory attribute. */
	private static class Value extends AttributeValue {

		private final ObjectID type;
		private final ASN1Encodable value;

		Value(ObjectID type, ASN1Encodable value) {
			this.type = type;
			this.value = value;
		}

		public ObjectID getAttributeType() {
			return type;
		}

		public ASN1Object toASN1Object() {
			return new ASN1Object(value);
		}
	}
}
