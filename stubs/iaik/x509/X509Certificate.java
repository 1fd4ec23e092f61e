// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509Certificate extends java.security.cert.X509Certificate {

	// parsed (or signed) state
	private byte[] der;
	private java.security.cert.X509Certificate cert;
	private Extensions extensions;
	private Name issuer;
	private Name subject;

	// values set before sign()
	private Date notBefore;
	private Date notAfter;
	private PublicKey publicKey;
	private BigInteger serialNumber;
	private Name newIssuer;
	private Name newSubject;

	public X509Certificate() {
	}

	public X509Certificate(byte[] certificate) throws CertificateException {
		parse(new ByteArrayInputStream(certificate));
	}

	public X509Certificate(InputStream in) throws CertificateException {
		parse(in);
	}

	static void addBC() {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private void parse(InputStream in) throws CertificateException {
		addBC();
		byte[] data;
		try {
			data = in.readAllBytes();
		} catch (IOException e) {
			throw new CertificateException("cannot read certificate: " + e.getMessage(), e);
		}
		java.security.cert.X509Certificate c;
		try {
			c = generate("BC", data);
		} catch (CertificateException e) {
			// Bouncy Castle rejects a certificate whose key usage or basic constraints do not decode; the JDK
			// keeps such non-critical extensions unparsed, so getExtension() can report them instead
			try {
				c = generate("SUN", data);
			} catch (CertificateException e2) {
				throw e;
			}
		}
		init(c);
	}

	private static java.security.cert.X509Certificate generate(String provider, byte[] data) throws CertificateException {
		java.security.cert.X509Certificate c;
		try {
			c = (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509", provider).generateCertificate(new ByteArrayInputStream(data));
		} catch (NoSuchProviderException | RuntimeException e) {
			throw new CertificateException("cannot parse certificate: " + e.getMessage(), e);
		}
		if (c == null) {
			throw new CertificateException("no certificate found");
		}
		return c;
	}

	private void init(java.security.cert.X509Certificate c) throws CertificateException {
		try {
			byte[] encoded = c.getEncoded();
			Certificate bc = Certificate.getInstance(encoded);
			der = encoded;
			cert = c;
			extensions = bc.getTBSCertificate().getExtensions();
			issuer = name(bc.getIssuer());
			subject = name(bc.getSubject());
		} catch (RuntimeException e) {
			throw new CertificateException("cannot parse certificate: " + e.getMessage(), e);
		}
	}

	/** The DER-encoded name as a Name (IllegalArgumentException when it cannot be encoded). */
	static Name name(X500Name n) {
		try {
			return new Name(n.getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private java.security.cert.X509Certificate c() {
		if (cert == null) {
			throw new IllegalStateException("certificate not parsed or signed yet");
		}
		return cert;
	}

	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		return V3Extension.get(extensions, oid);
	}

	public byte[] toByteArray() {
		return der == null ? null : der.clone();
	}

	public void verify() throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		c().verify(c().getPublicKey());
	}

	public void setValidNotBefore(Date date) {
		notBefore = date;
	}

	public void setValidNotAfter(Date date) {
		notAfter = date;
	}

	public void setPublicKey(PublicKey key) {
		publicKey = key;
	}

	public void setSerialNumber(BigInteger serial) {
		serialNumber = serial;
	}

	public void setIssuerDN(Name issuer) {
		newIssuer = issuer;
	}

	public void setSubjectDN(Name subject) {
		newSubject = subject;
	}

	/**
	 * Unlike the library class, which can carry extensions added before signing, this stub builds
	 * the certificate only from the issuer, subject, serial number, validity dates and public key
	 * set through its setters, so the signed result has no extensions.
	 */
	public void sign(AlgorithmID signatureAlgorithm, PrivateKey key) throws CertificateException {
		addBC();
		try {
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
				X500Name.getInstance(newIssuer.getEncoded()), serialNumber, notBefore, notAfter,
				X500Name.getInstance(newSubject.getEncoded()), publicKey);
			ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm.getImplementationName()).setProvider("BC").build(key);
			// The signed encoding is parsed again, so the getters read the signed certificate;
			// before that, c() throws IllegalStateException, even for a value already given to a
			// setter.
			parse(new ByteArrayInputStream(builder.build(signer).getEncoded()));
		} catch (OperatorCreationException | IOException | RuntimeException e) {
			throw new CertificateException("cannot sign certificate: " + e.getMessage(), e);
		}
	}

	// java.security.cert.X509Certificate

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		c().checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		c().checkValidity(date);
	}

	public int getVersion() {
		return c().getVersion();
	}

	public BigInteger getSerialNumber() {
		return c().getSerialNumber();
	}

	public Principal getIssuerDN() {
		c();
		return issuer;
	}

	public Principal getSubjectDN() {
		c();
		return subject;
	}

	public Date getNotBefore() {
		return c().getNotBefore();
	}

	public Date getNotAfter() {
		return c().getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return c().getTBSCertificate();
	}

	public byte[] getSignature() {
		return c().getSignature();
	}

	public String getSigAlgName() {
		return c().getSigAlgName();
	}

	public String getSigAlgOID() {
		return c().getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return c().getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return c().getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return c().getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return c().getKeyUsage();
	}

	public int getBasicConstraints() {
		return c().getBasicConstraints();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		if (der == null) {
			throw new CertificateEncodingException("certificate not parsed or signed yet");
		}
		return der.clone();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		c().verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		c().verify(key, sigProvider);
	}

	public String toString() {
		return cert == null ? "X509Certificate (not signed)" : cert.toString();
	}

	public PublicKey getPublicKey() {
		return c().getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return c().hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return c().getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return c().getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return c().getExtensionValue(oid);
	}
}
