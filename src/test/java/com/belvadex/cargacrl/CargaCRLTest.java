/*
 * Exercises CargaCRL, which loads a CRL into the container from a local file or over HTTP
 * (directly or through a proxy) and answers with an int code. Each test builds a fresh container
 * in a JUnit temp directory through TestPki. Revocation is then observed through the container's
 * own comprobar on the user's chain. The embedded HttpServer is shared with cleanUp, which stops
 * it after each test, and the proxy system properties are cleared there too.
 */
package com.belvadex.cargacrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Loaded;
import com.sun.net.httpserver.HttpServer;

import iaik.x509.X509Certificate;

class CargaCRLTest {

	@TempDir
	Path dir;

	HttpServer server;

	/**
	 * Runs after every test; the server field is null in the test that only loads files, hence the
	 * check. loadCRL with a proxy may leave these system properties set, and clearing them keeps a
	 * later test from being routed to a stopped server.
	 */
	@AfterEach
	void cleanUp() {
		if (server != null) server.stop(0);
		System.clearProperty("proxySet");
		System.clearProperty("proxyHost");
		System.clearProperty("proxyPort");
	}

	/**
	 * Builds the user's chain through the container, asserting code 0, and turns the raw Vector
	 * into the array that comprobar takes.
	 */
	private X509Certificate[] userChain(Loaded c) throws Exception {
		Vector chain = new Vector();
		assertEquals(0, c.gcs.getCertificateChain(new X509Certificate(c.user.der()), chain));
		return (X509Certificate[]) chain.toArray(new X509Certificate[0]);
	}

	@Test
	void loadCRLFileStoresCrlUsedByRevocationChecks() throws Exception {
		String path = dir + File.separator, pass = "clave";
		Loaded c = TestPki.container(path, pass);
		// Removes the CRL files that TestPki.container wrote, so the first loads below start from
		// an empty CRL store and are expected to return 0 rather than the repeat-load code.
		for (File f : dir.toFile().listFiles((d, n) -> n.endsWith(".crl"))) f.delete();
		Path crls = Files.createDirectory(dir.resolve("in"));
		// The root CRL revokes nothing, while the sub CA CRL lists the user's serial, so after
		// both loads comprobar must report 21 for the user chain.
		Files.write(crls.resolve("root.crl"), TestPki.crl(c.root));
		byte[] revoking = TestPki.crl(c.sub, c.user.cert.getSerialNumber());
		Files.write(crls.resolve("sub.crl"), revoking);
		CargaCRL carga = new CargaCRL();
		assertEquals(0, carga.loadCRLFile(crls.toString(), "root.crl", path, pass));
		assertEquals(0, carga.loadCRLFile(crls.toString(), "sub.crl", path, pass));
		assertEquals(21, c.gcs.comprobar(userChain(c)));

		// The same file a second time gives 201, and a name that does not exist in the directory
		// gives 211.
		assertEquals(201, carga.loadCRLFile(crls.toString(), "sub.crl", path, pass));
		assertEquals(211, carga.loadCRLFile(crls.toString(), "missing.crl", path, pass));
		revoking[revoking.length - 1] ^= 1; // the signature no longer is the sub CA's
		Files.write(crls.resolve("forged.crl"), revoking);
		// Flipping the final byte alters the signature, and the load is expected to be refused
		// with 205.
		assertEquals(205, carga.loadCRLFile(crls.toString(), "forged.crl", path, pass));
		Files.write(crls.resolve("other.crl"), TestPki.crl(TestPki.root("C=ES,O=Test,CN=Other CA")));
		// A well-formed CRL whose issuer is a root unknown to the container gives 13, and bytes
		// that are not a CRL at all give 208.
		assertEquals(13, carga.loadCRLFile(crls.toString(), "other.crl", path, pass));
		Files.write(crls.resolve("junk.crl"), "no CRL".getBytes());
		assertEquals(208, carga.loadCRLFile(crls.toString(), "junk.crl", path, pass));
		assertEquals(211, carga.loadCRLFile("/proc/self", "mem", path, pass)); // opens, but reading fails
	}

	@Test
	void loadCRLDownloadsDirectlyAndThroughProxy() throws Exception {
		String path = dir + File.separator, pass = "clave";
		Loaded c = TestPki.container(path, pass);
		byte[] revoking = TestPki.crl(c.sub, c.user.cert.getSerialNumber());
		// A one-slot-per-value array lets the handler lambda record the request URI and the
		// Proxy-Authorization header, since a lambda cannot assign captured locals.
		String[] seen = new String[2];
		// Port 0 lets the system choose a free port, which is read back below to build the URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			seen[0] = ex.getRequestURI().toString();
			seen[1] = ex.getRequestHeaders().getFirst("Proxy-Authorization");
			ex.sendResponseHeaders(200, revoking.length);
			ex.getResponseBody().write(revoking);
			ex.close();
		});
		server.start();
		String port = String.valueOf(server.getAddress().getPort());
		CargaCRL carga = new CargaCRL();

		// The container is not emptied of its CRL files here, and the direct download is expected
		// as 201, matching the repeat load in the file test. No Proxy-Authorization header may
		// reach the server on this path.
		assertEquals(201, carga.loadCRL("http://127.0.0.1:" + port + "/sub.crl", null, null, null, null, path, pass));
		assertEquals(21, c.gcs.comprobar(userChain(c)));
		assertNull(seen[1]);

		// The .invalid host never resolves, so the request can only reach the local server acting
		// as proxy. The server then sees the absolute URL as the request URI and a Basic header
		// carrying the base64 of "login:secreto".
		assertEquals(201, carga.loadCRL("http://crl.invalid/sub.crl", "127.0.0.1", port, "login", "secreto", path, pass));
		assertEquals("http://crl.invalid/sub.crl", seen[0]);
		assertEquals("Basic " + Base64.getEncoder().encodeToString("login:secreto".getBytes()), seen[1]);
	}

	@Test
	void loadCRLErrors() throws Exception {
		String path = dir + File.separator, pass = "clave";
		int port;
		// The socket is bound to get a free port and closed at once, so nothing listens there and
		// the connection fails with 202.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		CargaCRL carga = new CargaCRL();
		assertEquals(202, carga.loadCRL("http://127.0.0.1:" + port + "/sub.crl", null, null, null, null, path, pass));
		// A string without a URL scheme gives 210 before any network access.
		assertEquals(210, carga.loadCRL("sin esquema", null, null, null, null, path, pass));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// With a response length of 0, HttpServer switches to chunked transfer, so the client
			// reads 10 bytes of an open-ended body before the handler's exception drops the
			// connection, and the result is expected as 211.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[10]);
			ex.getResponseBody().flush();
			throw new java.io.IOException("the download breaks off"); // the server drops the connection
		});
		server.start();
		assertEquals(211, carga.loadCRL("http://127.0.0.1:" + server.getAddress().getPort() + "/sub.crl", null, null, null, null, path, pass));
	}
}
