/*
 * Tests FirmaElectronica: attached and detached PKCS#7 signatures, co-signing, verification with
 * per-signer codes, extraction of end-entity certificates from a certificate list, and a head that
 * is appended to data and split off again. Verification fills three outputs: the content, a Vector
 * of signer certificates in signing order, and a Vector of Integer codes, one per signer. The
 * overall result is 420 when any signer fails. Certificates are compared as IAIK X509Certificate
 * objects built from the same DER bytes that the creds supply. Most tests sign with keys loaded
 * into a TestPki container; the last two need no container.
 */
package com.belvadex.firmaelectronica;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.TestPki.Loaded;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

class FirmaElectronicaTest {

	@TempDir
	Path dir;

	private static final String PASS = "clave";
	private final FirmaElectronica fe = new FirmaElectronica();

	/**
	 * Wraps each credential's DER in an IAIK X509Certificate, in argument order, so the Vector can
	 * be compared with the certOut Vector filled by verification.
	 */
	private static List<Object> certs(Cred... creds) throws Exception {
		Vector<Object> v = new Vector<>();
		for (Cred c : creds)
			v.add(new X509Certificate(c.der()));
		return v;
	}

	@Test
	void attachedSignatureAndCoSignatureVerify() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, PASS);
		Cred second = c.addKey("Segundo", TestPki.USER_USAGE);
		byte[] data = "documento firmado".getBytes("UTF-8");
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, fe.signAttached(c.user.issuer(), c.user.serial(), AlgorithmID.sha1, data, c.path, PASS, p7));
		// BouncyCastle reads the embedded certificates: the signer and the sub CA, two in all.
		assertEquals(2, new CMSSignedData(p7.toByteArray()).getCertificates().getMatches(null).size()); // no root

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Vector certOut = new Vector(), codes = new Vector();
		assertEquals(0, fe.verifySignAttached(p7.toByteArray(), c.path, PASS, out, certOut, codes));
		assertArrayEquals(data, out.toByteArray());
		assertEquals(certs(c.user), certOut);
		assertEquals(List.of(0), codes);

		ByteArrayOutputStream cosigned = new ByteArrayOutputStream();
		// Passing an existing attached signature as the data adds a second signer over the same
		// content. The content therefore still verifies as the original bytes, with the signers
		// listed first and second and a code of 0 for each.
		assertEquals(0, fe.signAttached(second.issuer(), second.serial(), AlgorithmID.sha1, p7.toByteArray(), c.path, PASS, cosigned));
		out.reset();
		certOut.clear();
		codes.clear();
		assertEquals(0, fe.verifySignAttached(cosigned.toByteArray(), c.path, PASS, out, certOut, codes));
		assertArrayEquals(data, out.toByteArray());
		assertEquals(certs(c.user, second), certOut);
		assertEquals(List.of(0, 0), codes);
	}

	@Test
	void attachedAlteredContentAndSignerWithoutDigitalSignature() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, PASS);
		Cred noSign = c.addKey("Sin firma", KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
		// Both a key lacking digitalSignature and a key with usage 0 are refused with 401 before
		// any output is written.
		assertEquals(401, fe.signAttached(noSign.issuer(), noSign.serial(), AlgorithmID.sha1, "x".getBytes(), c.path, PASS, new ByteArrayOutputStream()));
		Cred noUsage = c.addKey("Sin uso", 0);
		assertEquals(401, fe.signAttached(noUsage.issuer(), noUsage.serial(), AlgorithmID.sha1, "x".getBytes(), c.path, PASS, new ByteArrayOutputStream()));

		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, fe.signAttached(c.user.issuer(), c.user.serial(), AlgorithmID.sha1, "importe: 100".getBytes("UTF-8"), c.path, PASS, p7));
		byte[] altered = p7.toByteArray();
		// The attached content is stored unencrypted, so the digits "100" can be found in the
		// encoding. Changing the first of them to '9' alters the signed content but leaves the
		// structure parseable.
		int at = indexOf(altered, "100".getBytes("UTF-8"));
		altered[at] = '9';
		Vector certOut = new Vector(), codes = new Vector();
		// The signer is still reported in certOut, but its code is 402 and the overall result 420.
		assertEquals(420, fe.verifySignAttached(altered, c.path, PASS, new ByteArrayOutputStream(), certOut, codes));
		assertEquals(List.of(402), codes);
		assertEquals(certs(c.user), certOut);
	}

	@Test
	void detachedSignatureGetsSecondSignerAndChecksData() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, PASS);
		Cred second = c.addKey("Segundo", TestPki.USER_USAGE);
		byte[] data = "documento aparte".getBytes("UTF-8");
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// A null previous signature starts a new detached signature. Passing p7's bytes in the
		// next call adds the second signer to it, and the result still has no encapsulated
		// content.
		assertEquals(0, fe.signDettached(c.user.issuer(), c.user.serial(), AlgorithmID.sha1, data, c.path, PASS, null, p7));
		ByteArrayOutputStream p7b = new ByteArrayOutputStream();
		assertEquals(0, fe.signDettached(second.issuer(), second.serial(), AlgorithmID.sha1, data, c.path, PASS, p7.toByteArray(), p7b));
		assertEquals(null, new CMSSignedData(p7b.toByteArray()).getSignedContent());

		Vector certOut = new Vector(), codes = new Vector();
		assertEquals(0, fe.verifySignDettached(p7b.toByteArray(), data, c.path, PASS, certOut, codes));
		assertEquals(certs(c.user, second), certOut);
		assertEquals(List.of(0, 0), codes);

		codes.clear();
		// Other data fails both signers with 402 each, giving 420 overall.
		assertEquals(420, fe.verifySignDettached(p7b.toByteArray(), "otro documento".getBytes("UTF-8"), c.path, PASS, new Vector(), codes));
		assertEquals(List.of(402, 402), codes);
	}

	@Test
	void detachedSignerRevokedInContainerIsListedOnce() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, PASS);
		// This signer is issued straight by the root and stored as a key entry through a PKCS#12,
		// so its chain has no sub CA.
		Cred direct = TestPki.cert("C=ES,O=Test,CN=Directo", c.root, false, TestPki.USER_USAGE, 0, null);
		assertEquals(0, c.gcs.insertKeyEntry(TestPki.p12(direct, "p"), "p"));
		byte[] data = "documento".getBytes("UTF-8");
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, fe.signDettached(direct.issuer(), direct.serial(), AlgorithmID.sha1, data, c.path, PASS, null, p7));
		// The root CRL revoking the signer is written after signing, and its return code is not
		// checked. The signer must appear once in certOut, with code 21.
		c.gcs.writeCRL(TestPki.crl(c.root, direct.cert.getSerialNumber()), c.path, PASS);
		Vector certOut = new Vector(), codes = new Vector();
		assertEquals(420, fe.verifySignDettached(p7.toByteArray(), data, c.path, PASS, certOut, codes));
		assertEquals(certs(direct), certOut);
		assertEquals(List.of(21), codes);
	}

	@Test
	void crossCertifiedCasEndTheChainSearch() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, PASS);
		// A second certificate for the root's subject is issued by the sub CA, so each of the two
		// CAs certifies the other. This cross certificate, wrapped in a PKCS#7, is the content
		// handed to signAttached.
		Cred rootBySub = TestPki.ca("C=ES,O=Test,CN=Root CA", c.sub); // sub CA and root certify each other
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, fe.signAttached(c.user.issuer(), c.user.serial(), AlgorithmID.sha1, TestPki.p7(rootBySub.cert), c.path, PASS, p7));
		// The preemptive 30-second timeout turns a chain search that cycles between the two CAs
		// into a test failure instead of a hang. A search that ends must return 420.
		assertEquals(420, assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> fe.verifySignAttached(p7.toByteArray(), c.path, PASS, new ByteArrayOutputStream(), new Vector(), new Vector())));
	}

	@Test
	void signerKeyThatCannotSignIsAnError() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, PASS);
		// The certificate binds an EC public key under serial 10, signed by the sub CA with RSA,
		// and its EC private key is imported through a PKCS#12. The serial string "10" below
		// selects this key.
		KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(c.sub.cert, BigInteger.TEN,
				new Date(), new Date(System.currentTimeMillis() + TestPki.DAY), new X500Principal("CN=EC,O=Test,C=ES"), ec.getPublic())
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(c.sub.keys.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("k", ec.getPrivate(), "p".toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, "p".toCharArray());
		assertEquals(0, c.gcs.insertKeyEntry(p12.toByteArray(), "p"));

		byte[] data = "documento".getBytes("UTF-8");
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, fe.signAttached(c.user.issuer(), c.user.serial(), AlgorithmID.sha1, data, c.path, PASS, p7));
		String issuer = c.user.issuer();
		// New attached signature, co-signing of an existing attached signature, and co-signing of
		// a detached one with this key all must give 411.
		assertEquals(411, fe.signAttached(issuer, "10", AlgorithmID.sha1, data, c.path, PASS, new ByteArrayOutputStream()));
		assertEquals(411, fe.signAttached(issuer, "10", AlgorithmID.sha1, p7.toByteArray(), c.path, PASS, new ByteArrayOutputStream()));
		assertEquals(411, fe.signDettached(issuer, "10", AlgorithmID.sha1, data, c.path, PASS, p7.toByteArray(), new ByteArrayOutputStream()));
	}

	@Test
	void certListGivesEndEntitiesOnly() throws Exception {
		Cred root = TestPki.root("C=ES,O=Test,CN=Root CA");
		Cred sub = TestPki.ca("C=ES,O=Test,CN=Sub CA", root);
		Cred user = TestPki.user("C=ES,O=Test,CN=User", sub, null);
		// A certificate-only SignedData with no content holds root, sub CA and user.
		// extractCertsPKCS7 must return the user alone, skipping both CAs.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addCertificates(new JcaCertStore(Arrays.asList(root.cert, sub.cert, user.cert)));
		byte[] list = gen.generate(new CMSAbsentContent()).getEncoded();
		Vector found = new Vector();
		assertEquals(0, fe.extractCertsPKCS7(list, found));
		assertEquals(certs(user), found);
		assertNotEquals(0, fe.extractCertsPKCS7("ninguno".getBytes(), new Vector()));
	}

	@Test
	void headAppendedAndSplitBack() throws Exception {
		byte[] head = "CABECERA".getBytes("UTF-8");
		// The data holds a '#', a zero byte and a byte above 0x7F. A split that depended on a
		// marker character or on text decoding would therefore not give back these exact bytes.
		byte[] data = { 1, '#', (byte) 0xE9, 0, '#', 2 };
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		assertEquals(0, fe.appendHead(data, head, joined));
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream(), headOut = new ByteArrayOutputStream();
		assertEquals(0, fe.extractHead(joined.toByteArray(), dataOut, headOut));
		assertArrayEquals(head, headOut.toByteArray());
		assertArrayEquals(data, dataOut.toByteArray());
	}

	private static int indexOf(byte[] in, byte[] part) {
		for (int i = 0; i + part.length <= in.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part))
				return i;
		throw new AssertionError("not found");
	}
}
