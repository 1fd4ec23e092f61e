/*
 * Checks the read side of a loaded container: listing certificates and CAs, fetching one by issuer
 * and serial, building alias strings, finding an issuer or root, building chains, and checking
 * validity and revocation. Every case after the empty store starts from TestPki.container's root,
 * sub CA and user. Results come back through raw Vectors and byte streams that the test compares
 * with the DER or the strings TestPki produced. Extra CAs with no subject key identifier, or
 * sharing the sub CA's name, are inserted to show that issuer lookup does not rely on the name
 * alone.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.TestPki.Loaded;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

/** Container queries, certificate chains and revocation. */
class ContenedorConsultasTest {

	@TempDir
	Path dir;

	/**
	 * Parses the credential's DER with IAIK, the certificate class the container API takes.
	 */
	static X509Certificate x(Cred c) throws Exception {
		return new X509Certificate(c.der());
	}

	/**
	 * Turns a raw Vector into a set of strings so the checks ignore order and duplicates.
	 */
	static Set<String> strings(Vector v) {
		Set<String> s = new HashSet<>();
		for (Object o : v) s.add(o.toString());
		return s;
	}

	@Test
	void enumerateAndFindByIssuerAndSerial() throws Exception {
		GestionContenedorSeguro empty = GestionContenedorSeguro.getInstance(dir.resolve("vacio").toString() + File.separator, "clave");
		assertEquals(0, empty.newKeyStore());
		// A store with no certificates makes enumCertsCS return 10.
		assertEquals(10, empty.enumCertsCS(new Vector(), new Vector()));

		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		Vector is = new Vector(), sn = new Vector();
		assertEquals(0, c.gcs.enumCertsCS(is, sn));
		// The root is self-signed and the sub CA is issued by it, so the two issuer names cover
		// all three certificates, while the serials stay three distinct values.
		assertEquals(Set.of(c.root.issuer(), c.user.issuer()), strings(is));
		assertEquals(Set.of(c.root.serial(), c.sub.serial(), c.user.serial()), strings(sn));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.getCertCS(c.user.issuer(), c.user.serial(), out));
		assertArrayEquals(c.user.der(), out.toByteArray());
		is.clear();
		sn.clear();
		assertEquals(0, c.gcs.listarCAs(is, sn));
		assertEquals(Set.of(c.root.serial(), c.sub.serial()), strings(sn));

		out = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.getCertificateAlias(c.root.issuer(), c.root.serial(), out));
		// The alias is the issuer string followed directly by the serial string, read back as
		// ISO-8859-1.
		assertEquals(c.root.issuer() + c.root.serial(), out.toString("ISO8859_1"));
		out = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.getPKAlias(c.user.issuer(), c.user.serial(), out));
		assertEquals(c.user.issuer() + c.user.serial(), out.toString("ISO8859_1"));
		out = new ByteArrayOutputStream();
		// The root has no private key, so getPKAlias still returns 0 but writes nothing.
		assertEquals(0, c.gcs.getPKAlias(c.root.issuer(), c.root.serial(), out));
		assertEquals(0, out.size());
	}

	@Test
	void findIssuerAndRoot() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		// The subject key identifier is recomputed from the sub CA's public key; the lookup below
		// gives the same sub CA with it or with null.
		byte[] ski = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(c.sub.keys.getPublic()).getKeyIdentifier();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.getCAFromKeyStore(c.user.issuer(), ski, out));
		assertArrayEquals(c.sub.der(), out.toByteArray());
		out = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.getCAFromKeyStore(c.user.issuer(), null, out));
		assertArrayEquals(c.sub.der(), out.toByteArray());

		Vector v = new Vector();
		// getCertIssuer fills two elements, and the issuer is at index 1.
		assertEquals(0, c.gcs.getCertIssuer(x(c.user), v));
		assertEquals(2, v.size());
		assertArrayEquals(c.sub.der(), ((X509Certificate) v.get(1)).getEncoded());

		out = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.getRoot(x(c.sub), out));
		assertArrayEquals(c.root.der(), out.toByteArray());
		Cred foreign = TestPki.user("C=ES,O=Otra,CN=Ajeno", TestPki.root("C=ES,O=Otra,CN=Otra Root"), null);
		// A certificate whose root the container lacks gives 45.
		assertEquals(45, c.gcs.getRoot(x(foreign), new ByteArrayOutputStream()));

		// This CA has its subject key identifier extension removed, yet the lookup by a computed
		// identifier still returns it.
		Cred noSki = TestPki.cert("C=ES,O=Test,CN=Sin SKI", c.root, true, 0, 0, b -> b.removeExtension(Extension.subjectKeyIdentifier));
		assertEquals(0, c.gcs.insertRootCertificate(noSki.der()));
		out = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.getCAFromKeyStore("C=ES,O=Test,CN=Sin SKI", new JcaX509ExtensionUtils().createSubjectKeyIdentifier(noSki.keys.getPublic()).getKeyIdentifier(), out));
		assertArrayEquals(noSki.der(), out.toByteArray());

		// The twin CA has the sub CA's subject name but its own keys; each pair lists a user and
		// the CA that truly issued it, and each user must get back its own issuer.
		Cred twin = TestPki.ca(c.user.issuer(), c.root);
		assertEquals(0, c.gcs.insertRootCertificate(twin.der()));
		for (Cred[] p : new Cred[][] {{c.user, c.sub}, {TestPki.user("C=ES,O=Test,CN=User 2", twin, null), twin}}) {
			v = new Vector();
			assertEquals(0, c.gcs.getCertIssuer(x(p[0]), v));
			assertArrayEquals(p[1].der(), ((X509Certificate) v.get(1)).getEncoded());
		}
	}

	@Test
	void chainsAndRevocation() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		Vector v = new Vector();
		// For a CRL the chain starts with its issuing CA at index 0, then the root.
		assertEquals(0, c.gcs.getCertificateChain(new X509CRL(TestPki.crl(c.sub)), v));
		assertEquals(2, v.size());
		assertArrayEquals(c.sub.der(), ((X509Certificate) v.get(0)).getEncoded());
		assertArrayEquals(c.root.der(), ((X509Certificate) v.get(1)).getEncoded());
		Cred otherRoot = TestPki.root("C=ES,O=Otra,CN=Otra Root");
		Cred foreign = TestPki.user("C=ES,O=Otra,CN=Ajeno", otherRoot, null);
		// A certificate or a CRL from an unknown root gives 43.
		assertEquals(43, c.gcs.getCertificateChain(x(foreign), new Vector()));
		assertEquals(43, c.gcs.getCertificateChain(new X509CRL(TestPki.crl(otherRoot)), new Vector()));

		// Built with an offset of -400 relative to now, the certificate is already out of date,
		// and comprobar returns 32; with the root placed before the sub CA it returns 34.
		Cred expired = TestPki.cert("C=ES,O=Test,CN=Caducado", c.sub, false, TestPki.USER_USAGE, -400, null);
		assertEquals(32, c.gcs.comprobar(new X509Certificate[] {x(expired), x(c.sub), x(c.root)}));
		assertEquals(34, c.gcs.comprobar(new X509Certificate[] {x(c.user), x(c.root), x(c.sub)}));

		assertEquals(0, c.gcs.isRevoked(x(c.user)));
		assertEquals(22, c.gcs.isRevoked(x(foreign)));
		// A CRL from the sub CA listing the user's serial is stored (201), after which isRevoked
		// turns from 0 to 21; a certificate from an unknown CA gives 22.
		assertEquals(201, c.gcs.writeCRL(TestPki.crl(c.sub, c.user.cert.getSerialNumber()), c.path, "clave"));
		assertEquals(21, c.gcs.isRevoked(x(c.user)));
	}
}
