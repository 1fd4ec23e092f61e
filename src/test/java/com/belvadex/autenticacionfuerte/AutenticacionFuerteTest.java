/*
 * Checks AutenticacionFuerte's certificate readers against one user certificate, signed by a
 * self-signed root and built once with many extensions. Each reader writes text into
 * ByteArrayOutputStreams and returns 0 on success; the tests decode the output as ISO8859_1 and
 * compare exact strings, separators included. parseCert is checked per extension OID for value and
 * criticality, and failing calls are checked for their codes.
 */
package com.belvadex.autenticacionfuerte;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;

class AutenticacionFuerteTest {

	static Cred ca, user;
	static byte[] der;
	/**
	 * An instance field, so JUnit's default per-method lifecycle gives each test a fresh reader.
	 */
	final AutenticacionFuerte af = new AutenticacionFuerte();

	private static GeneralNames uri(String u) {
		return new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, u));
	}

	private static String keyId(Cred c) throws Exception {
		// Recomputes a key identifier the way TestPki.cert derived it, as upper-case hex, which is
		// the form parseCert is expected to give for both key identifier extensions.
		return Hex.toHexString(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(c.keys.getPublic()).getKeyIdentifier()).toUpperCase();
	}

	@BeforeAll
	static void certificate() throws Exception {
		ca = TestPki.root("C=ES,O=Test,CN=Root CA");
		// TestPki.user already adds key usage and the subject and authority key identifiers; the
		// lambda adds the rest before signing.
		user = TestPki.user("C=ES,O=Belvadex Pruebas,CN=Ana", ca, b -> {
			// Critical with cA false, so parseCert is expected to report the value false and the
			// criticality true.
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			b.addExtension(Extension.extendedKeyUsage, false,
					new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection}));
			b.addExtension(Extension.certificatePolicies, false, new DERSequence(new PolicyInformation(new ASN1ObjectIdentifier("2.16.724.1.9.1"),
					new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new UserNotice(null, "Aviso de prueba"))))));
			// Email and DNS names are expected back as bare values, comma-joined with no type
			// labels.
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.rfc822Name, "ana@example.com"), new GeneralName(GeneralName.dNSName, "ana.example.com")}));
			b.addExtension(Extension.issuerAlternativeName, false, uri("http://127.0.0.1/ca"));
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(uri("http://127.0.0.1/ca.crl")), null, null)}));
			// Two flags ORed together, expected back as SSL client, S/MIME.
			b.addExtension(MiscObjectIdentifiers.netscapeCertType, false, new NetscapeCertType(NetscapeCertType.sslClient | NetscapeCertType.smime));
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(X509ObjectIdentifiers.ocspAccessMethod,
					new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:8080/ocsp")));
			Vector<Attribute> attrs = new Vector<>();
			// One attribute holding a GeneralizedTime, which parseCert is expected to return as
			// its raw time string.
			attrs.add(new Attribute(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.9.1"), new DERSet(new DERGeneralizedTime("19800215120000Z"))));
			b.addExtension(Extension.subjectDirectoryAttributes, false, new SubjectDirectoryAttributes(attrs));
			b.addExtension(Extension.subjectInfoAccess, false, new DERSequence(new AccessDescription(
					new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.3"), new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:3318/tsa"))));
		});
		// Every reader receives this DER encoding.
		der = user.der();
	}

	@Test
	void keyUsage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, af.extractKeyUsage(der, out));
		assertEquals("digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment", out.toString("ISO8859_1"));
	}

	@Test
	void extendedKeyUsage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, af.extractExtendedKeyUsage(der, out));
		assertEquals("clientAuth,emailProtection", out.toString("ISO8859_1"));
	}

	@Test
	void policy() throws Exception {
		ByteArrayOutputStream oid = new ByteArrayOutputStream(), notice = new ByteArrayOutputStream();
		assertEquals(0, af.extractPolicy(der, oid, notice));
		assertEquals("2.16.724.1.9.1", oid.toString("ISO8859_1"));
		assertEquals("Aviso de prueba", notice.toString("ISO8859_1"));
	}

	@Test
	void subjectAndOneAttribute() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, af.extractSubject(der, out));
		// The subject keeps the order it was built in: C, then O, then CN.
		assertEquals("C=ES,O=Belvadex Pruebas,CN=Ana", out.toString("ISO8859_1"));

		out = new ByteArrayOutputStream();
		assertEquals(0, af.parseSubject(der, "O", out));
		assertEquals("Belvadex Pruebas", out.toString("ISO8859_1"));
		// The subject has no OU attribute, which gives 303.
		assertEquals(303, af.parseSubject(der, "OU", new ByteArrayOutputStream()));
	}

	@Test
	void subjectAltName() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, af.extractSubjectAltName(der, out));
		assertEquals("ana@example.com,ana.example.com", out.toString("ISO8859_1"));
	}

	@Test
	void issuerAndSerialAsContainerAliases() throws Exception {
		ByteArrayOutputStream issuer = new ByteArrayOutputStream(), serial = new ByteArrayOutputStream();
		assertEquals(0, af.extractIssuerSerialNumber(der, issuer, serial));
		// Issuer and serial are expected in the same string forms that TestPki.Cred produces for
		// container aliases: Bouncy Castle's X500Name text and a decimal serial.
		assertEquals(user.issuer(), issuer.toString("ISO8859_1"));
		assertEquals(user.serial(), serial.toString("ISO8859_1"));
	}

	@Test
	void parseCertEveryDispatchedExtension() throws Exception {
		// Each row holds an extension OID, its expected value text and its criticality text; only
		// the key usage and basic constraints rows are critical, since those are the only
		// extensions added as critical.
		String[][] expected = {
			{"2.5.29.37", "clientAuth,emailProtection", "false"},
			{"2.5.29.32", "2.16.724.1.9.1", "false"},
			{"2.5.29.17", "ana@example.com,ana.example.com", "false"},
			{"2.5.29.15", "digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment", "true"},
			{"2.5.29.35", keyId(ca), "false"},
			{"2.5.29.14", keyId(user), "false"},
			{"2.5.29.19", "false", "true"},
			{"2.5.29.18", "http://127.0.0.1/ca", "false"},
			{"2.5.29.31", "http://127.0.0.1/ca.crl", "false"},
			{"2.16.840.1.113730.1.1", "SSL client, S/MIME", "false"},
			{"1.3.6.1.5.5.7.1.1", "http://127.0.0.1:8080/ocsp", "false"},
			{"2.5.29.9", "19800215120000Z", "false"},
			{"1.3.6.1.5.5.7.1.11", "http://127.0.0.1:3318/tsa", "false"},
		};
		for (String[] e : expected) {
			ByteArrayOutputStream valor = new ByteArrayOutputStream(), crit = new ByteArrayOutputStream();
			// The OID is passed as the assertion message, so a failure names the extension.
			assertEquals(0, af.parseCert(der, e[0], valor, crit), e[0]);
			assertEquals(e[1], valor.toString("ISO8859_1"), e[0]);
			assertEquals(e[2], crit.toString("ISO8859_1"), e[0]);
		}
	}

	@Test
	void parseCertAbsentExtensionAndBadBytes() throws Exception {
		// The root certificate has no subject alternative name, which gives 301; three arbitrary
		// bytes are not a certificate, which gives 302.
		assertEquals(301, af.parseCert(ca.der(), "2.5.29.17", new ByteArrayOutputStream(), new ByteArrayOutputStream()));
		assertEquals(302, af.parseCert(new byte[] {1, 2, 3}, "2.5.29.15", new ByteArrayOutputStream(), new ByteArrayOutputStream()));
	}
}
