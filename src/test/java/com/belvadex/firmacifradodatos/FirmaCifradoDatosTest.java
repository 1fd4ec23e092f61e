/*
 * Tests FirmaCifradoDatos, which signs and envelopes data in one PKCS#7 signed-and-enveloped
 * message and opens it again in the same container. seal fixes SHA-1 and DES-EDE3-CBC and passes
 * the sender by issuer and serial, with the recipient given by DER certificate. The first test
 * decodes the output with BouncyCastle: it checks the content type and that the certificate set
 * holds two entries, the signer and the sub CA. Decryption must return the data and the signer's
 * DER. The second test collects the refusal codes for wrong key usages, absent keys, a tampered
 * cipher block and a message without signer.
 */
package com.belvadex.firmacifradodatos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.TestPki.Loaded;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.x509.X509Certificate;

class FirmaCifradoDatosTest {

	@TempDir
	Path dir;

	private static final String PASS = "clave";
	private final FirmaCifradoDatos fcd = new FirmaCifradoDatos();

	/**
	 * Both codes and output come from the one encrypAndSignData call; p7 receives the encoded
	 * message only when the result is 0.
	 */
	private int seal(Loaded c, Cred sender, Cred recipient, byte[] data, ByteArrayOutputStream p7) throws Exception {
		return fcd.encrypAndSignData(sender.issuer(), sender.serial(), AlgorithmID.sha1, AlgorithmID.des_EDE3_CBC,
				recipient.der(), data, c.path, PASS, p7);
	}

	@Test
	void signedAndEnvelopedDataOpensInRecipientsContainer() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, PASS);
		// addKey puts the recipient's private key into the same container, which is why
		// verifyEncrypAndSign below can decrypt a message sealed for it.
		Cred recipient = c.addKey("Destinatario", TestPki.USER_USAGE);
		byte[] data = "datos firmados y cifrados".getBytes("UTF-8");
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, seal(c, c.user, recipient, data, p7));

		ContentInfo ci = ContentInfo.getInstance(p7.toByteArray());
		assertEquals(new ASN1ObjectIdentifier("1.2.840.113549.1.7.4"), ci.getContentType());
		ASN1Set certs = null;
		// The certificates are the implicitly tagged [0] field of the inner sequence, so the loop
		// picks the tagged object numbered 0 and reads it as an implicit SET.
		for (Object o : ASN1Sequence.getInstance(ci.getContent()))
			if (o instanceof ASN1TaggedObject && ((ASN1TaggedObject) o).getTagNo() == 0)
				certs = ASN1Set.getInstance((ASN1TaggedObject) o, false);
		assertEquals(2, certs.size()); // signer and sub CA, no root

		ByteArrayOutputStream out = new ByteArrayOutputStream(), signer = new ByteArrayOutputStream();
		assertEquals(0, fcd.verifyEncrypAndSign(p7.toByteArray(), c.path, PASS, out, signer));
		assertArrayEquals(data, out.toByteArray());
		assertArrayEquals(c.user.der(), signer.toByteArray());
	}

	@Test
	void refusalsMissingKeysAndAlteredContent() throws Exception {
		Loaded c = TestPki.container(dir.toString() + File.separator, PASS);
		Cred noSign = c.addKey("Sin firma", KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
		Cred noEncrypt = TestPki.cert("C=ES,O=Test,CN=Sin cifrado", c.sub, false, KeyUsage.digitalSignature, 0, null);
		Cred outsider = TestPki.user("C=ES,O=Test,CN=Fuera", c.sub, null);
		byte[] data = "contenido de varios bloques para alterar uno".getBytes("UTF-8");

		// The recipient without encipherment usage gives 606, and the sender without
		// digitalSignature gives 613. The outsider, whose private key the container lacks, gives
		// 344 as sender.
		assertEquals(606, seal(c, c.user, noEncrypt, data, new ByteArrayOutputStream()));
		assertEquals(613, seal(c, noSign, c.user, data, new ByteArrayOutputStream()));
		assertEquals(344, seal(c, outsider, c.user, data, new ByteArrayOutputStream()));
		// Key usage 0 is refused in both roles, with the same codes as the single missing bit.
		Cred noUsage = c.addKey("Sin uso", 0);
		assertEquals(606, seal(c, c.user, noUsage, data, new ByteArrayOutputStream()));
		assertEquals(613, seal(c, noUsage, c.user, data, new ByteArrayOutputStream()));
		// RSA key transport needs keyEncipherment only
		Cred keyTransport = TestPki.cert("C=ES,O=Test,CN=Transporte", c.sub, false, KeyUsage.keyEncipherment, 0, null);
		assertEquals(0, seal(c, c.user, keyTransport, data, new ByteArrayOutputStream()));

		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// Sealing for the outsider works because only its certificate is needed. Opening fails
		// with 604, since its private key is not in the container.
		assertEquals(0, seal(c, c.user, outsider, data, p7));
		assertEquals(604, fcd.verifyEncrypAndSign(p7.toByteArray(), c.path, PASS, new ByteArrayOutputStream(), new ByteArrayOutputStream()));

		// flip a bit in the first cipher block: the decrypted content no longer matches the signature
		p7.reset();
		assertEquals(0, seal(c, c.user, c.user, data, p7));
		byte[] sealed = p7.toByteArray();
		// The element at index 3 of the signed-and-enveloped sequence is the EncryptedContentInfo.
		// Its first 8 octets are one DES-EDE3 block, and they are located in the full encoding so
		// that exactly one ciphertext bit can be flipped.
		EncryptedContentInfo eci = EncryptedContentInfo.getInstance(ASN1Sequence.getInstance(ContentInfo.getInstance(sealed).getContent()).getObjectAt(3));
		byte[] firstBlock = Arrays.copyOf(eci.getEncryptedContent().getOctets(), 8);
		int at = indexOf(sealed, firstBlock);
		sealed[at] ^= 1;
		assertNotEquals(0, fcd.verifyEncrypAndSign(sealed, c.path, PASS, new ByteArrayOutputStream(), new ByteArrayOutputStream()));

		// enveloped for the user but with no signer at all
		SignedAndEnvelopedDataStream unsigned = new SignedAndEnvelopedDataStream(new ByteArrayInputStream(data), AlgorithmID.des_EDE3_CBC);
		unsigned.addRecipientInfo(new RecipientInfo(new X509Certificate(c.user.der()), AlgorithmID.rsaEncryption));
		p7.reset();
		unsigned.writeTo(p7, 2048);
		assertEquals(605, fcd.verifyEncrypAndSign(p7.toByteArray(), c.path, PASS, new ByteArrayOutputStream(), new ByteArrayOutputStream()));
	}

	/**
	 * Returns the first offset where part occurs in in, trying every start up to in.length -
	 * part.length. It fails the test when there is no match, so a caller never flips a byte at a
	 * wrong index.
	 */
	private static int indexOf(byte[] in, byte[] part) {
		for (int i = 0; i + part.length <= in.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part))
				return i;
		throw new AssertionError("not found");
	}
}
