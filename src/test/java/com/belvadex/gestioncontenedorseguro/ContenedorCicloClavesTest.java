/*
 * Exercises the lifecycle of a GestionContenedorSeguro key store in JUnit temporary folders:
 * creating, opening, deleting and re-keying it, and moving private keys through PKCS#12. The key
 * tests start from TestPki.container, which returns an opened container already holding a root, a
 * sub CA and a user credential. Each step asserts the integer code the container method returns,
 * and keys are compared through their RSA private exponents.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.TestPki.Loaded;

/** Container lifecycle and keys. */
class ContenedorCicloClavesTest {

	@TempDir
	Path dir;

	/**
	 * Compares keys by value whatever class each source returns; the cast throws
	 * ClassCastException for a key that is not RSA.
	 */
	static BigInteger exponent(PrivateKey k) {
		return ((RSAPrivateKey) k).getPrivateExponent();
	}

	@Test
	void newOpenDeleteKeyStoreOnNewFolder() {
		// The folder is given with a trailing separator, and the store file is then looked for as
		// jce.keystore inside that folder.
		String path = dir.resolve("nuevo").toString() + File.separator;
		GestionContenedorSeguro g = GestionContenedorSeguro.getInstance(path, "clave");
		assertFalse(g.existKeyStore());
		// With no store file, openKeyStore gives 2; a second newKeyStore gives 1 and keeps the
		// existing store, and after deleteKeyStore opening gives 2 again.
		assertEquals(2, g.openKeyStore());
		assertEquals(0, g.newKeyStore());
		assertTrue(new File(path, "jce.keystore").isFile());
		assertTrue(g.existKeyStore());
		assertEquals(0, g.openKeyStore());
		assertEquals(1, g.newKeyStore());
		assertEquals(0, g.deleteKeyStore());
		assertFalse(g.existKeyStore());
		assertEquals(2, g.openKeyStore());
	}

	@Test
	void changePasswordKeepsPrivateKeys() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		// A wrong old password gives 11 and leaves the password unchanged, which is why the next
		// call with the right old password still succeeds.
		assertEquals(11, c.gcs.changePasswordCS("otra", "nueva"));
		assertEquals(0, c.gcs.changePasswordCS("clave", "nueva"));
		assertEquals(exponent(c.user.keys.getPrivate()), exponent(c.gcs.getPrivateKeyFromKeyStore(c.user.issuer(), c.user.serial())));
		// A fresh instance with the new password shows the change was written to the file, and the
		// old password no longer opens it.
		GestionContenedorSeguro g = GestionContenedorSeguro.getInstance(c.path, "nueva");
		assertEquals(0, g.openKeyStore());
		assertEquals(exponent(c.user.keys.getPrivate()), exponent(g.getPrivateKeyFromKeyStore(c.user.issuer(), c.user.serial())));
		assertNotEquals(0, GestionContenedorSeguro.getInstance(c.path, "clave").openKeyStore());
	}

	@Test
	void pkcs12ImportAndExport() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		Cred u = TestPki.user("C=ES,O=Test,CN=Otro", c.sub, null);
		byte[] p12 = TestPki.p12(u, "p12");
		// insertKeyEntry refuses a PKCS#12 with the wrong password with 47; importPKCS12 puts the
		// key at index 0 of the raw Vector and the DER certificate in the stream.
		assertEquals(47, c.gcs.insertKeyEntry(p12, "mala"));
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		Vector pk = new Vector();
		assertEquals(0, c.gcs.importPKCS12(p12, "p12", pk, cert));
		assertArrayEquals(u.der(), cert.toByteArray());
		assertEquals(exponent(u.keys.getPrivate()), exponent((PrivateKey) pk.get(0)));
		Files.write(dir.resolve("u.p12"), p12);
		assertEquals(exponent(u.keys.getPrivate()), exponent(c.gcs.getPrivateKeyFromPKCS12File(dir.toString(), "u.p12", "p12")));

		// The root has only a certificate in the container, so no key is found and exportPKCS12
		// returns 19.
		assertNull(c.gcs.getPrivateKeyFromKeyStore(c.root.issuer(), c.root.serial()));
		assertEquals(19, c.gcs.exportPKCS12(c.root.issuer(), c.root.serial(), "exp", new ByteArrayOutputStream()));
		ByteArrayOutputStream pfx = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.exportPKCS12(c.user.issuer(), c.user.serial(), "exp", pfx));

		// The second container gets both CA certificates, each followed by its CRL written with
		// that container's own path and password, before the exported PFX is inserted with the
		// export password.
		String otro = dir.resolve("otro").toString() + File.separator;
		GestionContenedorSeguro g = GestionContenedorSeguro.getInstance(otro, "clave2");
		assertEquals(0, g.newKeyStore());
		assertEquals(0, g.insertRootCertificate(c.root.der()));
		assertEquals(0, g.writeCRL(TestPki.crl(c.root), otro, "clave2"));
		assertEquals(0, g.insertRootCertificate(c.sub.der()));
		assertEquals(0, g.writeCRL(TestPki.crl(c.sub), otro, "clave2"));
		assertEquals(0, g.insertKeyEntry(pfx.toByteArray(), "exp"));
		assertEquals(exponent(c.user.keys.getPrivate()), exponent(g.getPrivateKeyFromKeyStore(c.user.issuer(), c.user.serial())));
	}
}
