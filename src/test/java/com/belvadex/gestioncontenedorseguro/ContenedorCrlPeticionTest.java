/*
 * Covers CRL storage and reading, the certificate field dump, and PKCS#10 requests issued back
 * into the container. writeCRL stores a CRL as a file in the container folder, named from the
 * issuing CA's issuer and serial, and extractCrl reads that file back by the same pair. mostrarCrl
 * and mostrarCertificado write their fields as ISO-8859-1 strings into separate streams.
 * requestPKCS10 keeps the new key in the store, and insertPKCS10 later joins it to the certificate
 * the test itself issues as the sub CA.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.TestPki.Loaded;

import iaik.x509.X509Certificate;

/** CRLs in the container, mostrarCertificado and the certificate request. */
class ContenedorCrlPeticionTest {

	@TempDir
	Path dir;

	/**
	 * Re-reads the subject from its DER as a Bouncy Castle X500Name so its string form and
	 * equality match that library's.
	 */
	static X500Name name(java.security.cert.X509Certificate c) {
		return X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
	}

	@Test
	void writeExtractAndShowCrl() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		byte[] crl = TestPki.crl(c.sub, c.user.cert.getSerialNumber());
		assertEquals(201, c.gcs.writeCRL(crl, c.path, "clave"));
		// The file name is the Base64 of SHA-1 over the CA's issuer string plus its serial string,
		// in ISO-8859-1, with each '/' turned into '_' so the name holds no path separator, then
		// ".crl".
		byte[] hash = MessageDigest.getInstance("SHA-1").digest((c.sub.issuer() + c.sub.serial()).getBytes(StandardCharsets.ISO_8859_1));
		String file = Base64.getEncoder().encodeToString(hash).replace('/', '_') + ".crl";
		assertArrayEquals(crl, Files.readAllBytes(dir.resolve(file)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.extractCrl(c.sub.issuer(), c.sub.serial(), out));
		assertArrayEquals(crl, out.toByteArray());

		Cred other = TestPki.root("C=ES,O=Otra,CN=Otra Root");
		// A CRL from an unknown root is refused with 50, and there is no CRL file to extract (57).
		assertEquals(50, c.gcs.writeCRL(TestPki.crl(other), c.path, "clave"));
		assertEquals(57, c.gcs.extractCrl(other.issuer(), other.serial(), new ByteArrayOutputStream()));
		// The CRL names the sub CA as issuer but is signed with the other root's key, and writeCRL
		// returns 34.
		X509v2CRLBuilder forged = new X509v2CRLBuilder(name(c.sub.cert), new Date());
		byte[] forgedCrl = forged.build(new JcaContentSignerBuilder("SHA256withRSA").build(other.keys.getPrivate())).getEncoded();
		assertEquals(34, c.gcs.writeCRL(forgedCrl, c.path, "clave"));

		ByteArrayOutputStream issuer = new ByteArrayOutputStream(), next = new ByteArrayOutputStream(), thisUpdate = new ByteArrayOutputStream();
		Vector revoked = new Vector();
		// The issuer written equals the user's issuer, the sub CA's name; the two dates match the
		// CRL's own Date.toString; the one revoked entry's string holds the user's serial.
		assertEquals(0, c.gcs.mostrarCrl(crl, issuer, revoked, next, thisUpdate));
		X509CRLHolder h = new X509CRLHolder(crl);
		assertEquals(c.user.issuer(), issuer.toString("ISO8859_1"));
		assertEquals(h.getThisUpdate().toString(), thisUpdate.toString("ISO8859_1"));
		assertEquals(h.getNextUpdate().toString(), next.toString("ISO8859_1"));
		assertEquals(1, revoked.size());
		assertTrue(revoked.get(0).toString().contains(c.user.serial()));
	}

	@Test
	void mostrarCertificado() throws Exception {
		// No store is created or opened here, yet mostrarCertificado returns 0 from the DER alone.
		GestionContenedorSeguro g = GestionContenedorSeguro.getInstance(dir.toString() + File.separator, "clave");
		Cred root = TestPki.root("C=ES,O=Test,CN=Root CA");
		Cred u = TestPki.user("C=ES,O=Test,CN=User", root, null);
		ByteArrayOutputStream is = new ByteArrayOutputStream(), sn = new ByteArrayOutputStream(), subject = new ByteArrayOutputStream(),
				ku = new ByteArrayOutputStream(), from = new ByteArrayOutputStream(), to = new ByteArrayOutputStream();
		assertEquals(0, g.mostrarCertificado(u.der(), is, sn, subject, ku, from, to));
		assertEquals(u.issuer(), is.toString("ISO8859_1"));
		assertEquals(u.serial(), sn.toString("ISO8859_1"));
		assertEquals(name(u.cert).toString(), subject.toString("ISO8859_1"));
		// Key usage comes out as bit names joined by a comma and a space.
		assertEquals("digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment", ku.toString("ISO8859_1"));
		assertEquals(u.cert.getNotBefore().toString(), from.toString("ISO8859_1"));
		assertEquals(u.cert.getNotAfter().toString(), to.toString("ISO8859_1"));
	}

	@Test
	void requestPkcs10AndInsertIssuedCertificate() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, "clave");
		// The name with "ñ" gives 61 and the three-letter country gives 62, before any request is
		// written.
		assertEquals(61, c.gcs.requestPKCS10("C=ES,O=Test,CN=Muñoz", 1024, new ByteArrayOutputStream()));
		assertEquals(62, c.gcs.requestPKCS10("C=ESP,O=Test,CN=Pedro", 1024, new ByteArrayOutputStream()));
		ByteArrayOutputStream p10 = new ByteArrayOutputStream();
		assertEquals(0, c.gcs.requestPKCS10("C=ES,O=Test,OU=Pruebas,CN=Pedro", 1024, p10));
		JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(p10.toByteArray());
		// The request is signed with the key whose public half it carries, and its subject matches
		// the requested name.
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
		assertEquals(new X500Name("C=ES,O=Test,OU=Pruebas,CN=Pedro"), req.getSubject());

		long now = System.currentTimeMillis();
		// The certificate is valid from one day before to one day after now, takes the current
		// millisecond time as serial, and carries an authority key identifier from the sub CA's
		// key.
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(name(c.sub.cert), BigInteger.valueOf(now), new Date(now - TestPki.DAY),
				new Date(now + TestPki.DAY), req.getSubject(), req.getSubjectPublicKeyInfo());
		b.addExtension(org.bouncycastle.asn1.x509.Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(c.sub.keys.getPublic()));
		X509Certificate issued = new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(c.sub.keys.getPrivate())).getEncoded());
		assertEquals(0, c.gcs.insertPKCS10(issued));
		// The new private key is found under the sub CA's name and the issued serial, and its
		// modulus matches the request's public key.
		RSAPrivateKey key = (RSAPrivateKey) c.gcs.getPrivateKeyFromKeyStore(c.user.issuer(), issued.getSerialNumber().toString());
		assertEquals(((RSAPublicKey) req.getPublicKey()).getModulus(), key.getModulus());
	}
}
