/*
 * Checks CifradoDatos, which wraps data in a PKCS#7 envelope for a recipient certificate and opens
 * it again with a private key held in the container. The first test round-trips a text and an
 * empty byte array. It also confirms with BouncyCastle that the output is an envelopedData
 * ContentInfo. The second test covers the refusal codes: a recipient certificate without key
 * encipherment, an envelope whose key is not in the container, and input that is not an envelope.
 */
package com.belvadex.cifradodatos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Loaded;

import iaik.asn1.structures.AlgorithmID;

class CifradoDatosTest {

	@TempDir
	Path dir;

	@Test
	void envelopeForRecipientDecryptsWithItsKey() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		CifradoDatos cd = new CifradoDatos();
		// The empty array is included so that an envelope around zero bytes must also decrypt back
		// to zero bytes.
		for (byte[] data : new byte[][] { "datos para el destinatario".getBytes("UTF-8"), new byte[0] }) {
			ByteArrayOutputStream p7 = new ByteArrayOutputStream();
			assertEquals(0, cd.encryptingData(data, c.user.der(), AlgorithmID.des_EDE3_CBC, p7, c.path, "clave"));
			assertEquals(CMSObjectIdentifiers.envelopedData, ContentInfo.getInstance(p7.toByteArray()).getContentType());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(0, cd.decryptingData(p7.toByteArray(), out, c.path, "clave"));
			assertArrayEquals(data, out.toByteArray());
		}
	}

	@Test
	void refusedRecipientMissingKeyAndNoEnvelope() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		CifradoDatos cd = new CifradoDatos();
		byte[] data = "datos".getBytes("UTF-8");
		// A certificate carrying only digitalSignature is refused as recipient with 510.
		TestPki.Cred signOnly = TestPki.cert("C=ES,O=Test,CN=Solo firma", c.sub, false, KeyUsage.digitalSignature, 0, null);
		assertEquals(510, cd.encryptingData(data, signOnly.der(), AlgorithmID.des_EDE3_CBC, new ByteArrayOutputStream(), c.path, "clave"));
		// RSA key transport needs keyEncipherment only
		TestPki.Cred keyTransport = TestPki.cert("C=ES,O=Test,CN=Transporte", c.sub, false, KeyUsage.keyEncipherment, 0, null);
		assertEquals(0, cd.encryptingData(data, keyTransport.der(), AlgorithmID.des_EDE3_CBC, new ByteArrayOutputStream(), c.path, "clave"));

		// The other user's certificate is issued by the sub CA, but its private key is never added
		// to the container. Encryption succeeds, decryption gives 507, and nothing is written to
		// the output.
		TestPki.Cred other = TestPki.user("C=ES,O=Test,CN=Otro", c.sub, null);
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, cd.encryptingData(data, other.der(), AlgorithmID.des_EDE3_CBC, p7, c.path, "clave"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(507, cd.decryptingData(p7.toByteArray(), out, c.path, "clave"));
		assertEquals(0, out.size());

		// Plain bytes that are not PKCS#7 must give some nonzero code; the exact value is not
		// fixed by the test.
		assertNotEquals(0, cd.decryptingData(data, new ByteArrayOutputStream(), c.path, "clave"));
	}
}
