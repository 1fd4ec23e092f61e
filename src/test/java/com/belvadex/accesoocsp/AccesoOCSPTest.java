/*
 * Exercises AccesoOCSP's four request variants against a local openssl ocsp responder, then its
 * parsing of a single response and its batch check of responses against a PKCS#7. setUp builds a
 * container through TestPki and starts one responder, certified by the sub CA, that every test
 * shares; tearDown stops it. Call wraps each variant with the container path and password, so one
 * test body can run all four variants. Tests assert either the status and date outputs or a
 * specific return code.
 */
package com.belvadex.accesoocsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.TestPki.Loaded;
import com.belvadex.constanteserrores.ConstantesErrores;
import com.sun.net.httpserver.HttpServer;

class AccesoOCSPTest {

	static final String PASS = "clave";

	/** One of the four requests, called on a certificate with the three outputs. */
	interface Call {
		/**
		 * Returns the call's code; resp receives the raw OCSP response, date its produced-at time
		 * and value the status text.
		 */
		int run(byte[] cert, ByteArrayOutputStream resp, ByteArrayOutputStream date, ByteArrayOutputStream value);
	}

	/**
	 * Static, so the container and responder directories live for the whole class.
	 */
	@TempDir
	static Path dir;
	static Loaded c;
	static Cred good, revoked, signer;
	static OcspResponder responder;

	/** Container with root, sub CA and CRLs; a responder certified by the sub CA answering for a good and a revoked user. */
	@BeforeAll
	static void setUp() throws Exception {
		// The container path ends with the file separator, and the same string goes to every
		// AccesoOCSP call and to writeCRL.
		c = TestPki.container(dir.resolve("cs").toString() + File.separator, PASS);
		// The port is chosen first so that both users' AuthorityInfoAccess can name the responder
		// URL before the responder starts.
		int port = OcspResponder.freePort();
		good = OcspResponder.user("Good", c.sub, OcspResponder.url(port));
		revoked = OcspResponder.user("Revoked", c.sub, OcspResponder.url(port));
		signer = OcspResponder.signer(c.sub, true);
		// The responder answers for certificates of the sub CA, listing good as valid and revoked
		// as revoked.
		responder = new OcspResponder(dir.resolve("ocsp"), port, signer, new Cred[] {c.sub}, new Cred[] {good}, revoked);
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Null when setUp failed before the responder started.
		if (responder != null) responder.close();
	}

	static Call plain() {
		// A new AccesoOCSP for each run, so no state carries over between calls.
		return (cert, r, d, v) -> new AccesoOCSP().requestOCSP(cert, c.path, PASS, r, d, v);
	}

	static Call noVerify() {
		return (cert, r, d, v) -> new AccesoOCSP().requestOCSP_NoVerify(cert, c.path, PASS, r, d, v);
	}

	/**
	 * issuer and serial pick the requestor's key in the container, in the forms TestPki.Cred
	 * gives, such as the decimal serial.
	 */
	static Call signed(String issuer, String serial) {
		return (cert, r, d, v) -> new AccesoOCSP().signedRequestOCSP(cert, issuer, serial, c.path, PASS, r, d, v);
	}

	static Call signedNoVerify(String issuer, String serial) {
		return (cert, r, d, v) -> new AccesoOCSP().signedRequestOCSP_NoVerify(cert, issuer, serial, c.path, PASS, r, d, v);
	}

	/** Asks call about cert: 0, the response, its produced-at date and status; returns the response. */
	static byte[] ask(Call call, Cred cert, String status) throws Exception {
		ByteArrayOutputStream r = new ByteArrayOutputStream(), d = new ByteArrayOutputStream(), v = new ByteArrayOutputStream();
		assertEquals(0, call.run(cert.der(), r, d, v));
		BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(r.toByteArray()).getResponseObject();
		// The date output is compared with Date.toString() of producedAt, unlike
		// parseResponseOCSP, whose date comes in yyyyMMddHHmmss'Z' form.
		assertEquals(basic.getProducedAt().toString(), d.toString());
		assertEquals(status, v.toString());
		return r.toByteArray();
	}

	static int code(Call call, Cred cert) throws Exception {
		return call.run(cert.der(), new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream());
	}

	@Test
	void requestOCSPGivesStatusAndChecksTheResponderChain() throws Exception {
		ask(plain(), good, "good");
		ask(plain(), revoked, "revoked");
		// with the responder's certificate revoked in the container's CRL of the sub CA its chain fails
		assertEquals(201, c.gcs.writeCRL(TestPki.crl(c.sub, signer.cert.getSerialNumber()), c.path, PASS));
		try {
			assertEquals(21, code(plain(), good));
		} finally {
			// The finally block restores an empty CRL so that other tests, run in any order, still
			// see a valid responder chain.
			assertEquals(201, c.gcs.writeCRL(TestPki.crl(c.sub), c.path, PASS));
		}
	}

	@Test
	void requestOCSPNoVerifyGivesStatus() throws Exception {
		ask(noVerify(), good, "good");
		ask(noVerify(), revoked, "revoked");
	}

	@Test
	void signedRequestOCSPGivesStatus() throws Exception {
		ask(signed(c.user.issuer(), c.user.serial()), good, "good");
		ask(signed(c.user.issuer(), c.user.serial()), revoked, "revoked");
	}

	@Test
	void signedRequestOCSPNoVerifyGivesStatus() throws Exception {
		ask(signedNoVerify(c.user.issuer(), c.user.serial()), good, "good");
		ask(signedNoVerify(c.user.issuer(), c.user.serial()), revoked, "revoked");
	}

	@Test
	void requestsReportResponderDownBadUrlAndUnusableRequestor() throws Exception {
		// Nothing listens on a port that was just freed, so the connection is refused; no-scheme
		// cannot be parsed as a URL.
		Cred down = OcspResponder.user("Down", c.sub, OcspResponder.url(OcspResponder.freePort()));
		Cred badUrl = OcspResponder.user("BadUrl", c.sub, "no-scheme");
		String is = c.user.issuer(), sn = c.user.serial();
		for (Call call : List.of(plain(), noVerify(), signed(is, sn), signedNoVerify(is, sn))) {
			assertEquals(ConstantesErrores.CONN_REFUSED, code(call, down));
			assertEquals(ConstantesErrores.URL_INCORRECTA, code(call, badUrl));
		}
		// a requestor without key in the container, and one whose certificate lacks digitalSignature
		Cred noSign = TestPki.cert("C=ES,O=Test,CN=NoSign", c.sub, false, KeyUsage.keyEncipherment, 0, null);
		// Inserting noSign's key leaves the missing digitalSignature bit as the only reason for
		// the request to fail.
		assertEquals(0, c.gcs.insertKeyEntry(TestPki.p12(noSign, "p12pass"), "p12pass"));
		for (boolean verify : new boolean[] {true, false}) {
			// No key with serial 12345 is in the container, so both signed variants give PK_NOENC.
			assertEquals(ConstantesErrores.PK_NOENC, code(verify ? signed(is, "12345") : signedNoVerify(is, "12345"), good));
			assertEquals(ConstantesErrores.NO_FIRMADIGITAL, code(verify ? signed(is, noSign.serial()) : signedNoVerify(is, noSign.serial()), good));
		}
	}

	/** A delegate of the CA without OCSPSigning, and a responder that another CA certified. */
	@Test
	void requestsRefuseUnauthorizedResponders() throws Exception {
		for (Cred responder : new Cred[] {OcspResponder.signer(c.sub, false), OcspResponder.signer(c.root, true)}) {
			int port = OcspResponder.freePort();
			// The port in the name keeps the two users' subjects distinct.
			Cred user = OcspResponder.user("Other" + port, c.sub, OcspResponder.url(port));
			try (OcspResponder other = new OcspResponder(dir.resolve("other" + port), port, responder, new Cred[] {c.sub}, new Cred[] {user})) {
				// Only the verifying variants are checked here, and both refuse the response with
				// NO_OCSPSIGNING.
				assertEquals(ConstantesErrores.NO_OCSPSIGNING, code(plain(), user));
				assertEquals(ConstantesErrores.NO_OCSPSIGNING, code(signed(c.user.issuer(), c.user.serial()), user));
			}
		}
	}

	/**
	 * Needs setUp to have filled c, since it reads the user's issuer and serial.
	 */
	static List<Call> all() {
		String is = c.user.issuer(), sn = c.user.serial();
		return List.of(plain(), noVerify(), signed(is, sn), signedNoVerify(is, sn));
	}

	@Test
	void requestsTakeResponsesWithOnlyTheSignerAndRefuseThoseWithoutCertificates() throws Exception {
		int port = OcspResponder.freePort();
		Cred one = OcspResponder.user("One", c.sub, OcspResponder.url(port));
		// An empty certs list drops -rother, so the response carries only the signer's
		// certificate, and all four variants still accept it.
		try (OcspResponder r = new OcspResponder(dir.resolve("one"), port, signer, new Cred[] {c.sub}, List.of(), new Cred[] {one})) {
			for (Call call : all()) ask(call, one, "good");
		}
		port = OcspResponder.freePort();
		Cred none = OcspResponder.user("None", c.sub, OcspResponder.url(port));
		// -resp_no_certs sends no certificate at all, which every variant rejects with
		// RESPONSE_INCORRECTA.
		try (OcspResponder r = new OcspResponder(dir.resolve("none"), port, signer, new Cred[] {c.sub}, List.of("-resp_no_certs"), new Cred[] {none})) {
			for (Call call : all()) assertEquals(ConstantesErrores.RESPONSE_INCORRECTA, code(call, none));
		}
	}

	@Test
	void requestsRefuseResponseForAnotherCertificate() throws Exception {
		byte[] resp = ask(noVerify(), good, "good");
		// A JDK HttpServer on an ephemeral port replays the recorded answer about good to any
		// request, so a query for the Replay user gets a response that names another certificate.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			ex.sendResponseHeaders(200, resp.length);
			ex.getResponseBody().write(resp);
			ex.close();
		});
		s.start();
		try {
			Cred user = OcspResponder.user("Replay", c.sub, OcspResponder.url(s.getAddress().getPort()));
			for (Call call : all()) assertEquals(ConstantesErrores.RESPONSE_INCORRECTA, code(call, user));
		} finally {
			// Stops at once, with no delay for open exchanges.
			s.stop(0);
		}
	}

	@Test
	void parseResponseOCSPReadsTheResponse() throws Exception {
		byte[] resp = ask(noVerify(), revoked, "revoked");
		ByteArrayOutputStream alg = new ByteArrayOutputStream(), name = new ByteArrayOutputStream(), key = new ByteArrayOutputStream(),
				sn = new ByteArrayOutputStream(), date = new ByteArrayOutputStream(), value = new ByteArrayOutputStream();
		assertEquals(0, new AccesoOCSP().parseResponseOCSP(resp, alg, name, key, sn, date, value));
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		assertEquals("SHA-1", alg.toString());
		assertArrayEquals(sha1.digest(c.sub.cert.getSubjectX500Principal().getEncoded()), name.toByteArray());
		// The key hash covers only the bits of the public key inside SubjectPublicKeyInfo, not its
		// full DER.
		assertArrayEquals(sha1.digest(SubjectPublicKeyInfo.getInstance(c.sub.cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes()), key.toByteArray());
		assertEquals(revoked.serial(), sn.toString());
		// produced-at is expected in UTC as yyyyMMddHHmmss followed by a literal Z.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(f.format(((BasicOCSPResp) new OCSPResp(resp).getResponseObject()).getProducedAt()), date.toString());
		assertEquals("revoked", value.toString());
	}

	@Test
	void checkOCSPResponseMatchesGoodResponsesToCertificates() throws Exception {
		Vector responses = new Vector(List.of(ask(noVerify(), good, "good"))), certs = new Vector(), dates = new Vector(), errors = new Vector();
		// The PKCS#7 holds the good user and the sub CA, yet only the user certificate is expected
		// in certs, with the error string "0" for it.
		assertEquals(0, new AccesoOCSP().checkOCSPResponse(responses, TestPki.p7(good.cert, c.sub.cert), certs, dates, errors));
		assertEquals(List.of(new iaik.x509.X509Certificate(good.der())), certs);
		assertEquals(List.of("0"), errors);
		assertEquals(1, dates.size());
	}

	@Test
	void checkOCSPResponseReportsRevokedAndMissingResponses() throws Exception {
		byte[] p7 = TestPki.p7(good.cert, revoked.cert);
		Vector errors = new Vector();
		Vector both = new Vector(List.of(ask(noVerify(), good, "good"), ask(noVerify(), revoked, "revoked")));
		// With one good and one revoked response the overall code is 1019, and errors holds one
		// string per certificate, 0 then 1022.
		assertEquals(1019, new AccesoOCSP().checkOCSPResponse(both, p7, new Vector(), new Vector(), errors));
		assertEquals(List.of("0", "1022"), errors);
		// Giving only the good response for a PKCS#7 of two certificates returns 1021.
		assertEquals(1021, new AccesoOCSP().checkOCSPResponse(new Vector(List.of(both.get(0))), p7, new Vector(), new Vector(), new Vector()));
	}
}
