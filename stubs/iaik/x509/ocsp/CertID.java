// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CertID {
	private final CertificateID id;

	// CertID of certificate, issued by issuerCertificate, hashed with hashAlgorithm
	public CertID(AlgorithmID hashAlgorithm, X509Certificate issuerCertificate, X509Certificate certificate) throws OCSPException {
		AlgorithmIdentifier hash = new AlgorithmIdentifier(
				new ASN1ObjectIdentifier(hashAlgorithm.getAlgorithm().getID()), DERNull.INSTANCE);
		try {
			DigestCalculator digest = new JcaDigestCalculatorProviderBuilder().build().get(hash);
			X509CertificateHolder issuer = new X509CertificateHolder(issuerCertificate.getEncoded());
			id = new CertificateID(digest, issuer, certificate.getSerialNumber());
		} catch (OperatorCreationException | CertificateEncodingException | java.io.IOException
				| org.bouncycastle.cert.ocsp.OCSPException e) {
			throw new OCSPException("cannot build CertID: " + e.getMessage());
		}
	}

	CertID(CertificateID id) {
		this.id = id;
	}

	CertificateID toBC() {
		return id;
	}

	// same hash algorithm, issuer name/key hashes and serial number
	boolean matches(CertID other) {
		return id.getHashAlgOID().equals(other.id.getHashAlgOID())
				&& Arrays.equals(id.getIssuerNameHash(), other.id.getIssuerNameHash())
				&& Arrays.equals(id.getIssuerKeyHash(), other.id.getIssuerKeyHash())
				&& id.getSerialNumber().equals(other.id.getSerialNumber());
	}

	public AlgorithmID getHashAlgorithm() {
		return new AlgorithmID(new ObjectID(id.getHashAlgOID().getId()));
	}

	public byte[] getIssuerNameHash() {
		return id.getIssuerNameHash();
	}

	public byte[] getIssuerKeyHash() {
		return id.getIssuerKeyHash();
	}

	public BigInteger getSerialNumber() {
		return id.getSerialNumber();
	}
}
