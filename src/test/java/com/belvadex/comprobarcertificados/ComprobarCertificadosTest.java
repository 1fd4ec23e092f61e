/*
 * Tests ComprobarCertificados, which validates a certificate against the container given as DER or
 * inside a PKCS#7. verifyCertDER must return 0 for the loaded user, 21 once a CRL revokes the
 * certificate, and 108 for bytes that do not parse. For PKCS#7 input, an issuing CA carried in the
 * message may be used for the check. The set of stored certificates, compared before and after as
 * a HashSet, must not change whether the check passes or fails.
 */
package com.belvadex.comprobarcertificados;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.TestPki.Loaded;

class ComprobarCertificadosTest {

	static final String PASS = "clave";

	@TempDir
	Path dir;

	@Test
	void verifyCertDERGoodRevokedAndBadBytes() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, PASS);
		ComprobarCertificados cc = new ComprobarCertificados();
		assertEquals(0, cc.verifyCertDER(c.user.der(), c.path, PASS));

		Cred other = TestPki.user("C=ES,O=Test,CN=Revocado", c.sub, null);
		assertEquals(201, c.gcs.writeCRL(TestPki.crl(c.sub, other.cert.getSerialNumber()), c.path, PASS));
		assertEquals(21, cc.verifyCertDER(other.der(), c.path, PASS));
		assertEquals(108, cc.verifyCertDER(new byte[] {1, 2, 3}, c.path, PASS));
	}

	@Test
	void verifyCertPKCS7InsertsMissingCaOnlyForTheCheck() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, PASS);
		// ca2 is stored, its CRL is written, and it is then removed again, so the container keeps
		// a CRL for ca2 but not ca2 itself. Only the copy inside the PKCS#7 lets the chain of
		// user2 be built.
		Cred ca2 = TestPki.ca("C=ES,O=Test,CN=Sub CA 2", c.root);
		Cred user2 = TestPki.user("C=ES,O=Test,CN=User 2", ca2, null);
		assertEquals(0, c.gcs.insertRootCertificate(ca2.der()));
		assertEquals(0, c.gcs.writeCRL(TestPki.crl(ca2), c.path, PASS));
		assertEquals(0, c.gcs.removeCertCS(ca2.issuer(), ca2.serial()));
		Vector before = new Vector(), after = new Vector();
		assertEquals(0, c.gcs.enumCertsCS(new Vector(), before));

		assertEquals(0, new ComprobarCertificados().verifyCertPKCS7(TestPki.p7(user2.cert, ca2.cert), c.path, PASS));
		assertEquals(0, c.gcs.enumCertsCS(new Vector(), after));
		assertEquals(new HashSet(before), new HashSet(after));

		// The unknown root of this user matches nothing in the container or in the PKCS#7, giving
		// 43. The store snapshot must still match, so a failing check leaves nothing behind
		// either.
		Cred lost = TestPki.user("C=ES,O=Test,CN=Sin emisor", TestPki.root("C=ES,O=Test,CN=Otra Root"), null);
		assertEquals(43, new ComprobarCertificados().verifyCertPKCS7(TestPki.p7(lost.cert, ca2.cert), c.path, PASS));
		after = new Vector();
		assertEquals(0, c.gcs.enumCertsCS(new Vector(), after));
		assertEquals(new HashSet(before), new HashSet(after));
	}
}
