/*
 * Checks the basic flow of a loaded container. The user certificate's chain is built to three
 * certificates, the chain passes comprobar with 0, and the user's private key can be found by
 * issuer and serial. After writeCRL stores a sub CA CRL listing the user's serial, the same chain
 * array must give 21.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Loaded;

import iaik.x509.X509Certificate;

class ContenedorBasicoTest {

	@TempDir
	Path dir;

	@Test
	void chainOfLoadedKeyChecksAndRevocationIsSeen() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		Vector chain = new Vector();
		assertEquals(0, c.gcs.getCertificateChain(new X509Certificate(c.user.der()), chain));
		assertEquals(3, chain.size());
		X509Certificate[] certs = (X509Certificate[]) chain.toArray(new X509Certificate[0]);
		assertEquals(0, c.gcs.comprobar(certs));
		assertNotNull(c.gcs.getPrivateKeyFromKeyStore(c.user.issuer(), c.user.serial()));

		assertEquals(201, c.gcs.writeCRL(TestPki.crl(c.sub, c.user.cert.getSerialNumber()), c.path, "clave"));
		assertEquals(21, c.gcs.comprobar(certs));
	}
}
