// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public abstract class InfoAccess extends V3Extension {

	private ASN1Primitive value;
	private final List<AccessDescription> descriptions = new ArrayList<>();

	/** The access descriptions in certificate order. */
	public Enumeration getAccessDescriptions() {
		return Collections.enumeration(descriptions);
	}

	protected void decode(ASN1Primitive v) throws IOException {
		descriptions.clear();
		for (ASN1Encodable e : ASN1Sequence.getInstance(v)) {
			org.bouncycastle.asn1.x509.AccessDescription ad = org.bouncycastle.asn1.x509.AccessDescription.getInstance(e);
			descriptions.add(new AccessDescription(new ObjectID(ad.getAccessMethod().getId()), Decoding.generalName(ad.getAccessLocation())) {});
		}
		value = v;
	}

	protected ASN1Encodable encode() {
		return value != null ? value : new DERSequence();
	}
}
