package com.belvadex.firmaelectronica;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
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
		assertEquals(2, new CMSSignedData(p7.toByteArray()).getCertificates().getMatches(null).size()); // no root

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Vector certOut = new Vector(), codes = new Vector();
		assertEquals(0, fe.verifySignAttached(p7.toByteArray(), c.path, PASS, out, certOut, codes));
		assertArrayEquals(data, out.toByteArray());
		assertEquals(certs(c.user), certOut);
		assertEquals(List.of(0), codes);

		ByteArrayOutputStream cosigned = new ByteArrayOutputStream();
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
		assertEquals(401, fe.signAttached(noSign.issuer(), noSign.serial(), AlgorithmID.sha1, "x".getBytes(), c.path, PASS, new ByteArrayOutputStream()));

		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, fe.signAttached(c.user.issuer(), c.user.serial(), AlgorithmID.sha1, "importe: 100".getBytes("UTF-8"), c.path, PASS, p7));
		byte[] altered = p7.toByteArray();
		int at = indexOf(altered, "100".getBytes("UTF-8"));
		altered[at] = '9';
		Vector certOut = new Vector(), codes = new Vector();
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
		assertEquals(0, fe.signDettached(c.user.issuer(), c.user.serial(), AlgorithmID.sha1, data, c.path, PASS, null, p7));
		ByteArrayOutputStream p7b = new ByteArrayOutputStream();
		assertEquals(0, fe.signDettached(second.issuer(), second.serial(), AlgorithmID.sha1, data, c.path, PASS, p7.toByteArray(), p7b));
		assertEquals(null, new CMSSignedData(p7b.toByteArray()).getSignedContent());

		Vector certOut = new Vector(), codes = new Vector();
		assertEquals(0, fe.verifySignDettached(p7b.toByteArray(), data, c.path, PASS, certOut, codes));
		assertEquals(certs(c.user, second), certOut);
		assertEquals(List.of(0, 0), codes);

		codes.clear();
		assertEquals(420, fe.verifySignDettached(p7b.toByteArray(), "otro documento".getBytes("UTF-8"), c.path, PASS, new Vector(), codes));
		assertEquals(List.of(402, 402), codes);
	}

	@Test
	void certListGivesEndEntitiesOnly() throws Exception {
		Cred root = TestPki.root("C=ES,O=Test,CN=Root CA");
		Cred sub = TestPki.ca("C=ES,O=Test,CN=Sub CA", root);
		Cred user = TestPki.user("C=ES,O=Test,CN=User", sub, null);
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
