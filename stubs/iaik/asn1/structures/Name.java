// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class Name implements Principal {

	private final List<RDN> rdns = new ArrayList<>();
	// exact encoding this name was parsed from (null once modified or when built)
	private byte[] encoded;

	public Name() {
	}

	/** Bridge: parses a DER-encoded Name; IllegalArgumentException on bad input. */
	public Name(byte[] der) {
		try {
			X500Name name = X500Name.getInstance(ASN1Primitive.fromByteArray(der));
			for (RDN rdn : name.getRDNs()) {
				rdns.add(rdn);
			}
			encoded = der.clone();
		} catch (IOException | RuntimeException e) {
			throw new IllegalArgumentException("bad Name encoding: " + e.getMessage(), e);
		}
	}

	public void addRDN(ObjectID type, String value) {
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(type.getID());
		ASN1Encodable v;
		if (oid.equals(BCStyle.EmailAddress) || oid.equals(BCStyle.DC)) {
			v = new DERIA5String(value);
		} else if (oid.equals(BCStyle.C) || oid.equals(BCStyle.SERIALNUMBER)) {
			v = new DERPrintableString(value);
		} else {
			v = new DERUTF8String(value);
		}
		rdns.add(new RDN(oid, v));
		encoded = null;
	}

	public byte[] getEncoded() {
		if (encoded != null) {
			return encoded.clone();
		}
		try {
			return x500Name().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private X500Name x500Name() {
		return new X500Name(BCStyle.INSTANCE, rdns.toArray(new RDN[0]));
	}

	public String getName() {
		return toString();
	}

	public String toString() {
		return BCStyle.INSTANCE.toString(x500Name());
	}

	public boolean equals(Object o) {
		return o instanceof Name && o.toString().equals(toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
