/*
 * Checks OCSP status checks in ProcesarReconocidos against local OCSP responders built once for
 * the class. The container holds the root and the sub CA; a second CA of the root is absent from
 * it and reaches the check only inside a PKCS#7 chain. Each user certificate is built with the URL
 * of the responder that answers for it, so ports are picked before the certificates. issuerKnown
 * confirms after each PKCS#7 call that the second CA was only in the container for that check,
 * whether the check succeeds, fails on bad input or cannot reach its responder.
 */
package com.belvadex.procesarreconocidos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.TestPki.Loaded;
import com.belvadex.accesoocsp.OcspResponder;
import com.belvadex.constanteserrores.ConstantesErrores;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.x509.X509Certificate;

class ProcesarReconocidosOcspTest {

	static final String PASS = "clave";

	@TempDir
	static Path dir;
	/**
	 * Shared across tests: the loaded container, the second CA, and the two users with a
	 * responder.
	 */
	static Loaded c;
	static Cred other, good, outside;
	static OcspResponder responder, otherResponder;

	/**
	 * Container with root, sub CA and CRLs; another CA of the root that only the PKCS#7 carries; a responder
	 * certified by the sub CA answering for its user, and the other CA answering itself for its user.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		c = TestPki.container(dir.resolve("cs").toString() + File.separator, PASS);
		int port = OcspResponder.freePort();
		other = TestPki.ca("C=ES,O=Test,CN=Other CA", c.root);
		good = OcspResponder.user("Good", c.sub, OcspResponder.url(port));
		// This responder signs with a certificate issued by the sub CA and answers for the sub
		// CA's user.
		responder = new OcspResponder(dir.resolve("ocsp"), port, OcspResponder.signer(c.sub, true), new Cred[] {c.sub}, new Cred[] {good});
		port = OcspResponder.freePort();
		outside = OcspResponder.user("Outside", other, OcspResponder.url(port));
		// The second CA signs its own answers for its user.
		otherResponder = new OcspResponder(dir.resolve("other"), port, other, new Cred[] {other}, List.of(), new Cred[] {outside});
	}

	@AfterAll
	static void tearDown() throws Exception {
		if (responder != null) responder.close();
		if (otherResponder != null) otherResponder.close();
	}

	/** Whether the container knows the issuer of cert (the other CA only while a PKCS#7 check inserts it). */
	static boolean issuerKnown(Cred cert) throws Exception {
		// A new instance reads the container from disk, so it sees what the call under test left
		// stored.
		return GestionContenedorSeguro.getInstance(c.path, PASS).getCertIssuer(new X509Certificate(cert.der()), new Vector()) == 0;
	}

	@Test
	void verifyCertDEROCSPChecksStatusAndChain() throws Exception {
		ByteArrayOutputStream resp = new ByteArrayOutputStream(), value = new ByteArrayOutputStream();
		assertEquals(0, new ProcesarReconocidos().verifyCertDER_OCSP(good.der(), c.path, PASS, resp, value));
		assertEquals(OCSPResp.SUCCESSFUL, new OCSPResp(resp.toByteArray()).getStatus());
		// The status text is written into the second stream and the raw OCSP response into the
		// first.
		assertEquals("good", value.toString());
	}

	@Test
	void verifyCertPKCS7OCSPInsertsTheIntermediateForTheCheck() throws Exception {
		ByteArrayOutputStream resp = new ByteArrayOutputStream(), value = new ByteArrayOutputStream();
		// The issuer is unknown before the call and again after it, though the call itself
		// validated against it.
		assertEquals(false, issuerKnown(outside));
		assertEquals(0, new ProcesarReconocidos().verifyCertPKCS7_OCSP(TestPki.p7(outside.cert, other.cert, c.root.cert), c.path, PASS, resp, value));
		assertEquals(OCSPResp.SUCCESSFUL, new OCSPResp(resp.toByteArray()).getStatus());
		assertEquals("good", value.toString());
		assertEquals(false, issuerKnown(outside));
	}

	@Test
	void verifyCertPKCS7OCSPReportsBadInputAndRemovesTheIntermediate() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bytes that are not a PKCS#7 give CERT_IN_INCORRECT; one stream serves as both outputs
		// since neither is read.
		assertEquals(ConstantesErrores.CERT_IN_INCORRECT, new ProcesarReconocidos().verifyCertPKCS7_OCSP(new byte[] {1, 2, 3}, c.path, PASS, out, out));
		// the user's BasicConstraints does not decode, after the other CA was inserted
		Cred bad = TestPki.user("C=ES,O=Test,CN=Bad", other, b -> b.addExtension(Extension.basicConstraints, false, DERNull.INSTANCE));
		assertEquals(ConstantesErrores.CERT_IN_INCORRECT,
				new ProcesarReconocidos().verifyCertPKCS7_OCSP(TestPki.p7(bad.cert, other.cert, c.root.cert), c.path, PASS, out, out));
		assertEquals(false, issuerKnown(bad));
	}

	@Test
	void verifyReportsResponderDown() throws Exception {
		// A URL on a free port where no responder listens; both entry points return CONN_REFUSED,
		// and the second CA is still removed afterwards.
		String url = OcspResponder.url(OcspResponder.freePort());
		Cred down = OcspResponder.user("Down", c.sub, url), downOutside = OcspResponder.user("DownOutside", other, url);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(ConstantesErrores.CONN_REFUSED, new ProcesarReconocidos().verifyCertDER_OCSP(down.der(), c.path, PASS, out, out));
		assertEquals(ConstantesErrores.CONN_REFUSED,
				new ProcesarReconocidos().verifyCertPKCS7_OCSP(TestPki.p7(downOutside.cert, other.cert, c.root.cert), c.path, PASS, out, out));
		assertEquals(false, issuerKnown(downOutside));
	}
}
