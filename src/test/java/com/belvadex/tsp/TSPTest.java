/*
 * Checks TSP time-stamp requests, parsing and response checks against a TimeStampAuthority on
 * loopback and a plain HTTP server. Each test gets a fresh container whose TSA certificate, issued
 * by the sub CA, carries the URL the requests are sent to, while the TSA signs with a separate
 * certificate from the same sub CA. requestTSP also checks the signer's chain against the
 * container, whereas requestTSP_NoVerify skips that check, so the two differ only when the
 * signer's CA is missing. Swapping the TSA means removeTSACertificate and then
 * insertTSACertificate.
 */
package com.belvadex.tsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.TestPki.Loaded;
import com.sun.net.httpserver.HttpServer;

import standin.tsa.TimeStampAuthority;

class TSPTest {

	static final byte[] DATA = "datos a sellar".getBytes();

	@TempDir
	Path dir;
	Loaded c;
	TimeStampAuthority tsa;

	/** Container with root, sub CA and CRLs; a stand-in TSA (certified by the sub CA) on a free loopback port. */
	@BeforeEach
	void setUp() throws Exception {
		c = TestPki.container(dir.toString() + File.separator, "clave");
		// Port 0 leaves out the access URL, so the signing certificate carries only the
		// time-stamping key purpose.
		Cred signer = tsaCert(c.sub, 0);
		tsa = new TimeStampAuthority(signer.keys.getPrivate(), signer.cert);
		int port = tsa.start();
		// the container's TSA certificate only has to tell where the TSA listens
		assertEquals(0, c.gcs.insertTSACertificate(tsaCert(c.sub, port).der()));
	}

	@AfterEach
	void tearDown() {
		tsa.stop();
	}

	/**
	 * Builds a TSA certificate with critical time-stamping extended key usage, and, for a non-zero
	 * port, a subject information access entry under id_ad branch 3 holding the loopback URL.
	 */
	static Cred tsaCert(Cred issuer, int port) throws Exception {
		return TestPki.cert("C=ES,O=Test,CN=TSA", issuer, false, 0, 0, b -> {
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			if (port != 0) b.addExtension(Extension.subjectInfoAccess, false, new DERSequence(new AccessDescription(
					X509ObjectIdentifiers.id_ad.branch("3"), new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:" + port + "/"))));
		});
	}

	@Test
	void requestTSPAndNoVerifyStamp() throws Exception {
		for (boolean verify : new boolean[] { true, false }) {
			ByteArrayOutputStream resp = new ByteArrayOutputStream(), date = new ByteArrayOutputStream(), sn = new ByteArrayOutputStream();
			TSP tsp = new TSP();
			assertEquals(0, verify ? tsp.requestTSP(DATA, resp, date, sn, c.path, "clave") : tsp.requestTSP_NoVerify(DATA, resp, date, sn, c.path, "clave"));
			TimeStampResponse r = new TimeStampResponse(resp.toByteArray());
			// The serial and date streams hold the token's serial number and its GeneralizedTime
			// string exactly.
			assertEquals(r.getTimeStampToken().getTimeStampInfo().getSerialNumber().toString(), sn.toString());
			assertEquals(r.getTimeStampToken().getTimeStampInfo().toASN1Structure().getGenTime().getTimeString(), date.toString());
		}
	}

	@Test
	void parseTSPAndCheckTSPResponseReadTheToken() throws Exception {
		ByteArrayOutputStream resp = new ByteArrayOutputStream(), date = new ByteArrayOutputStream(), sn = new ByteArrayOutputStream();
		assertEquals(0, new TSP().requestTSP_NoVerify(DATA, resp, date, sn, c.path, "clave"));

		ByteArrayOutputStream hash = new ByteArrayOutputStream(), alg = new ByteArrayOutputStream(), date2 = new ByteArrayOutputStream(), sn2 = new ByteArrayOutputStream();
		assertEquals(0, new TSP().parseTSP(resp.toByteArray(), hash, alg, date2, sn2));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), hash.toByteArray());
		// Upper-casing and dropping "-1" accept either spelling of the SHA-1 name.
		assertEquals("SHA", alg.toString().toUpperCase().replace("-1", ""));
		assertEquals(date.toString(), date2.toString());
		assertEquals(sn.toString(), sn2.toString());

		ByteArrayOutputStream date3 = new ByteArrayOutputStream();
		assertEquals(0, new TSP().checkTSPResponse(resp.toByteArray(), DATA, date3));
		assertEquals(date.toString(), date3.toString());
		// The right token with other data gives 1122, and a flipped signature bit gives 1105.
		assertEquals(1122, new TSP().checkTSPResponse(resp.toByteArray(), "otros datos".getBytes(), new ByteArrayOutputStream()));
		byte[] forged = resp.toByteArray();
		forged[forged.length - 1] ^= 1; // the last byte is the TSA's signature
		assertEquals(1105, new TSP().checkTSPResponse(forged, DATA, new ByteArrayOutputStream()));
		// Plain data instead of a response makes parseTSP fail.
		assertNotEquals(0, new TSP().parseTSP(DATA, hash, alg, date2, sn2));
	}

	@Test
	void requestTSPErrors() throws Exception {
		TSP tsp = new TSP();
		// a TSA certified by a CA the container lacks: only requestTSP checks its chain
		tsa.stop();
		Cred stranger = tsaCert(TestPki.root("C=ES,O=Otra,CN=Otra CA"), 0);
		tsa = new TimeStampAuthority(stranger.keys.getPrivate(), stranger.cert);
		assertEquals(0, c.gcs.removeTSACertificate());
		assertEquals(0, c.gcs.insertTSACertificate(tsaCert(c.sub, tsa.start()).der()));
		// The token is signed under a root the container lacks: requestTSP gives 43, while
		// requestTSP_NoVerify still returns 0.
		assertEquals(43, tsp.requestTSP(DATA, new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream(), c.path, "clave"));
		assertEquals(0, tsp.requestTSP_NoVerify(DATA, new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream(), c.path, "clave"));

		tsa.stop();
		// With the TSA stopped, both calls give 1104; with no TSA certificate left in the
		// container, both give 54.
		assertEquals(1104, tsp.requestTSP(DATA, new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream(), c.path, "clave"));
		assertEquals(1104, tsp.requestTSP_NoVerify(DATA, new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream(), c.path, "clave"));
		assertEquals(0, c.gcs.removeTSACertificate());
		assertEquals(54, tsp.requestTSP(DATA, new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream(), c.path, "clave"));
		assertEquals(54, tsp.requestTSP_NoVerify(DATA, new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream(), c.path, "clave"));
	}

	/** A loopback server that answers a token for other data, then a rejection without failure info. */
	@Test
	void repliesThatDoNotAnswerTheRequest() throws Exception {
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		assertEquals(0, new TSP().requestTSP_NoVerify("otros datos".getBytes(), other, new ByteArrayOutputStream(), new ByteArrayOutputStream(), c.path, "clave"));
		// A one-element array lets the handler's lambda read a reply that the loop replaces.
		byte[][] reply = { other.toByteArray() };
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", x -> {
			x.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			x.sendResponseHeaders(200, reply[0].length);
			x.getResponseBody().write(reply[0]);
			x.close();
		});
		s.start();
		try {
			assertEquals(0, c.gcs.removeTSACertificate());
			// The TSA certificate now points at this server, so its canned replies answer every
			// request.
			assertEquals(0, c.gcs.insertTSACertificate(tsaCert(c.sub, s.getAddress().getPort()).der()));
			TSP tsp = new TSP();
			for (int expected : new int[] { 1122, 1109 }) {
				assertEquals(expected, tsp.requestTSP(DATA, new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream(), c.path, "clave"));
				assertEquals(expected, tsp.requestTSP_NoVerify(DATA, new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream(), c.path, "clave"));
				// Set at the end of the first pass, so the second pass gets a rejection that
				// carries no failure info, and both calls return 1109.
				reply[0] = new TimeStampResp(new PKIStatusInfo(PKIStatus.rejection), null).getEncoded();
			}
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			s.stop(0);
		}
	}
}
