// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * PKCS#7 IssuerAndSerialNumber: identifies a certificate by its issuer name and serial number.
 */
public class IssuerAndSerialNumber {

	private final Name issuer;
	private final BigInteger serialNumber;

	public IssuerAndSerialNumber(X509Certificate certificate) {
		this(new Name(certificate.getIssuerX500Principal().getEncoded()), certificate.getSerialNumber());
	}

	/** From a decoded structure. */
	IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber value) throws java.io.IOException {
		this(new Name(value.getName().getEncoded()), value.getSerialNumber().getValue());
	}

	private IssuerAndSerialNumber(Name issuer, BigInteger serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public Name getIssuer() {
		return issuer;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/** The Bouncy Castle form, for encoding. */
	org.bouncycastle.asn1.cms.IssuerAndSerialNumber toASN1() {
		return new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(X500Name.getInstance(issuer.getEncoded()), serialNumber);
	}
}
