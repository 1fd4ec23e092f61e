/*
 * Tests how the container stores certificates and the TSA certificate. Accepted inputs are single
 * DER, a file, and certificate-only PKCS#7, each for ordinary and for CA certificates. Refusal
 * codes cover duplicates, CA or TSA certificates sent to the user insertion, expired, foreign and
 * revoked certificates, and non-CA certificates offered as roots. find reports through getCertCS
 * whether a certificate is present. The TSA test depends on the SubjectInfoAccess extension SIA,
 * from which getURLTSA reads back the URL.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.TestPki.Loaded;

/** Loading certificates and the TSA certificate. */
class ContenedorCertificadosTest {

	static final String TSA_URL = "http://127.0.0.1:3180/tsa";
	/** SubjectInfoAccess with a time-stamping URI, as a TSA certificate carries it. */
	static final TestPki.Extensions SIA = b -> b.addExtension(Extension.subjectInfoAccess, false, new DERSequence(
			new AccessDescription(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.3"), new GeneralName(GeneralName.uniformResourceIdentifier, TSA_URL))));

	@TempDir
	Path dir;

	/**
	 * Returns the getCertCS code for the cred's issuer and serial: 0 when the certificate is
	 * stored, 13 when it is not. The fetched bytes are discarded.
	 */
	static int find(GestionContenedorSeguro g, Cred c) {
		return g.getCertCS(c.issuer(), c.serial(), new ByteArrayOutputStream());
	}

	@Test
	void insertAndRemoveUserCertificates() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		Cred a = TestPki.user("C=ES,O=Test,CN=A", c.sub, null);
		Cred b = TestPki.user("C=ES,O=Test,CN=B", c.sub, null);
		Cred d = TestPki.user("C=ES,O=Test,CN=D", c.sub, null);
		assertEquals(0, c.gcs.insertCertificate(a.der()));
		Files.write(dir.resolve("b.cer"), b.der());
		assertEquals(0, c.gcs.insertCertificateFile(dir.toString(), "b.cer"));
		assertEquals(0, c.gcs.insertCert_PKCS7(TestPki.p7(d.cert)));
		assertEquals(0, find(c.gcs, a) + find(c.gcs, b) + find(c.gcs, d));

		// After the three successful inserts, the same certificate again gives 14. A CA
		// certificate gives 60, and a certificate carrying the TSA access extension gives 59.
		assertEquals(14, c.gcs.insertCertificate(a.der()));
		assertEquals(60, c.gcs.insertCertificate(TestPki.ca("C=ES,O=Test,CN=Otra CA", c.root).der()));
		assertEquals(59, c.gcs.insertCertificate(TestPki.user("C=ES,O=Test,CN=TSA", c.sub, SIA).der()));
		// The -400 argument makes the certificate already expired, giving 32. A user under an
		// unrelated root gives 22.
		assertEquals(32, c.gcs.insertCertificate(TestPki.cert("C=ES,O=Test,CN=Caducado", c.sub, false, TestPki.USER_USAGE, -400, null).der()));
		assertEquals(22, c.gcs.insertCertificate(TestPki.user("C=ES,O=Otra,CN=Ajeno", TestPki.root("C=ES,O=Otra,CN=Otra Root"), null).der()));
		Cred r = TestPki.user("C=ES,O=Test,CN=Revocado", c.sub, null);
		assertEquals(201, c.gcs.writeCRL(TestPki.crl(c.sub, r.cert.getSerialNumber()), c.path, "clave"));
		assertEquals(21, c.gcs.insertCertificate(r.der()));

		// After removal, both a lookup and a second removal give 13.
		assertEquals(0, c.gcs.removeCertCS(a.issuer(), a.serial()));
		assertEquals(13, find(c.gcs, a));
		assertEquals(13, c.gcs.removeCertCS(a.issuer(), a.serial()));
	}

	@Test
	void insertCaCertificates() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		Cred file = TestPki.ca("C=ES,O=Test,CN=CA Fichero", c.root);
		Cred p7 = TestPki.ca("C=ES,O=Test,CN=CA P7", c.root);
		Files.write(dir.resolve("ca.cer"), file.der());
		assertEquals(0, c.gcs.insertCACertificateFile(dir.toString(), "ca.cer"));
		assertEquals(0, c.gcs.insertRoot_PKCS7(TestPki.p7(p7.cert)));
		assertEquals(0, find(c.gcs, file) + find(c.gcs, p7));

		Cred user = TestPki.user("C=ES,O=Test,CN=Usuario", c.sub, null);
		// A user certificate is refused as root with 52, both alone and inside a PKCS#7.
		assertEquals(52, c.gcs.insertRootCertificate(user.der()));
		assertEquals(52, c.gcs.insertRoot_PKCS7(TestPki.p7(user.cert)));
		// The critical basicConstraints with cA false gives 8, a code different from the one for a
		// plain user certificate.
		Cred notCa = TestPki.cert("C=ES,O=Test,CN=No CA", c.sub, false, TestPki.USER_USAGE, 0,
				b -> b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false)));
		assertEquals(8, c.gcs.insertRootCertificate(notCa.der()));
	}

	@Test
	void tsaCertificate() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		// A fresh container has no TSA certificate, so reading the URL gives 54 and removal gives
		// 58.
		assertEquals(54, c.gcs.getURLTSA(new ByteArrayOutputStream()));
		assertEquals(58, c.gcs.removeTSACertificate());
		// A certificate without the time-stamping access entry is refused with 53.
		assertEquals(53, c.gcs.insertTSACertificate(c.user.der()));
		assertEquals(0, c.gcs.insertTSACertificate(TestPki.user("C=ES,O=Test,CN=TSA", c.sub, SIA).der()));
		ByteArrayOutputStream url = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.getURLTSA(url));
		// The URL is written to the stream as bytes and decoded here as ISO-8859-1 to compare with
		// TSA_URL.
		assertEquals(TSA_URL, url.toString("ISO8859_1"));
		assertEquals(0, c.gcs.removeTSACertificate());
		assertEquals(58, c.gcs.removeTSACertificate());
	}
}
