/*
 * Runs the four extract*_LDAP methods of GestionContenedorSeguro against an UnboundID in-memory
 * directory listening on loopback. One-time setup builds a root, a sub CA, its CRL, the root's CRL
 * and a user certificate, and stores them as binary attributes on a CA entry and a person entry.
 * The helper found asserts a 0 code and the exact bytes; errors checks a missing attribute, a port
 * with no listener and a wrong bind password for every method. The container instance is never
 * opened, since these calls only read the directory.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

class ContenedorLdapTest {

	/**
	 * Base DN, bind DN and password of the in-memory directory; the same login is sent by every
	 * call.
	 */
	static final String BASE = "o=Test,c=ES", LOGIN = "cn=admin", PASS = "secreto";
	static InMemoryDirectoryServer server;
	static int port;
	/**
	 * DER bytes kept across tests to compare with what each extraction returns.
	 */
	static byte[] caCert, crl, arl, userCert;
	static GestionContenedorSeguro gcs;

	/** One of the extract*_LDAP methods. */
	interface Extract {
		/**
		 * One shape that every extract*_LDAP method matches, so the same checks run over all four.
		 */
		int run(String host, int port, String login, String pass, String rama, String nombreat, String valorat, ByteArrayOutputStream out);
	}

	@BeforeAll
	static void startServer(@TempDir Path dir) throws Exception {
		Cred root = TestPki.root("C=ES,O=Test,CN=Root CA");
		Cred sub = TestPki.ca("C=ES,O=Test,CN=Sub CA", root);
		caCert = sub.der();
		crl = TestPki.crl(sub);
		arl = TestPki.crl(root);
		userCert = TestPki.user("C=ES,O=Test,CN=User", sub, null).der();
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
		// With no schema the server accepts these object classes and binary attributes without
		// checking them.
		cfg.setSchema(null);
		cfg.addAdditionalBindCredentials(LOGIN, PASS);
		// Port 0 lets the system pick a free port, read back after listening starts.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		server = new InMemoryDirectoryServer(cfg);
		server.add(new Entry(BASE, new Attribute("objectClass", "organization"), new Attribute("o", "Test")));
		server.add(new Entry("cn=Sub CA," + BASE, new Attribute("objectClass", "certificationAuthority"), new Attribute("cn", "Sub CA"),
				new Attribute("cACertificate", caCert), new Attribute("certificateRevocationList", crl),
				new Attribute("authorityRevocationList", arl)));
		server.add(new Entry("cn=User," + BASE, new Attribute("objectClass", "person"), new Attribute("cn", "User"),
				new Attribute("userCertificate;binary", userCert)));
		server.startListening();
		port = server.getListenPort();
		gcs = GestionContenedorSeguro.getInstance(dir + File.separator, "clave");
	}

	@AfterAll
	static void stopServer() {
		// Guards against setup failing before the server exists.
		if (server != null) server.shutDown(true);
	}

	private static void found(Extract job, String cn, byte[] expected) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The last three string arguments are "cn", the entry's cn value and the base DN, filling
		// rama, nombreat and valorat in that order.
		assertEquals(0, job.run("127.0.0.1", port, LOGIN, PASS, "cn", cn, BASE, out));
		assertArrayEquals(expected, out.toByteArray());
	}

	@Test
	void extractCert() {
		found(gcs::extractCert_LDAP, "Sub CA", caCert);
	}

	@Test
	void extractCrl() {
		found(gcs::extractCrl_LDAP, "Sub CA", crl);
	}

	@Test
	void extractArl() {
		found(gcs::extractArl_LDAP, "Sub CA", arl);
	}

	@Test
	void extractUserCertificate() {
		found(gcs::extractUserCertificate_LDAP, "User", userCert);
	}

	@Test
	void errors() throws Exception {
		int closed;
		// The port is bound and released at once, so nothing listens on it when the calls connect.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		Extract[] jobs = { gcs::extractCert_LDAP, gcs::extractCrl_LDAP, gcs::extractArl_LDAP, gcs::extractUserCertificate_LDAP };
		// Each entry lacks the attribute its job reads: the person has no CA certificate or
		// revocation lists, and the CA has no user certificate.
		String[] without = { "User", "User", "User", "Sub CA" };
		for (int i = 0; i < jobs.length; i++) {
			// A missing attribute gives 51, while both an unreachable server and a refused bind
			// give 36.
			assertEquals(51, jobs[i].run("127.0.0.1", port, LOGIN, PASS, "cn", without[i], BASE, new ByteArrayOutputStream()), "no attribute " + i);
			assertEquals(36, jobs[i].run("127.0.0.1", closed, LOGIN, PASS, "cn", "Sub CA", BASE, new ByteArrayOutputStream()), "no server " + i);
			assertEquals(36, jobs[i].run("127.0.0.1", port, LOGIN, "mala", "cn", "Sub CA", BASE, new ByteArrayOutputStream()), "bad bind " + i);
		}
	}
}
