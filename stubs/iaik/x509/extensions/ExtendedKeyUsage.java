// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class ExtendedKeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.37");
	public static final ObjectID timeStamping = new ObjectID("1.3.6.1.5.5.7.3.8");
	public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9");
	public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2");
	public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4");

	private final List<ObjectID> purposes = new ArrayList<>();

	public ExtendedKeyUsage() {
	}

	public void addKeyPurposeID(ObjectID keyPurposeID) {
		purposes.add(keyPurposeID);
	}

	public ObjectID[] getKeyPurposeIDs() {
		return purposes.toArray(new ObjectID[0]);
	}

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive value) {
		purposes.clear();
		for (ASN1Encodable e : ASN1Sequence.getInstance(value)) {
			purposes.add(new ObjectID(ASN1ObjectIdentifier.getInstance(e).getId()));
		}
	}

	protected ASN1Encodable encode() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (ObjectID p : purposes) {
			v.add(new ASN1ObjectIdentifier(p.getID()));
		}
		return new DERSequence(v);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (ObjectID p : purposes) {
			sb.append(sb.length() == 0 ? "" : ", ").append(p.getName());
		}
		return sb.toString();
	}
}
