/*
 * Runs the three qualified-certificate entry points of ProcesarReconocidos over one table of
 * inputs and expected results. The inputs are a user certificate carrying both QC statement
 * identifiers, one carrying only the first, one with no qcStatements extension, and three bytes
 * that are not a certificate. For each, the method must return the expected code and write "true"
 * or "false" in ISO-8859-1; the PKCS#7 variant receives each real certificate wrapped with its
 * issuing CA.
 */
package com.belvadex.procesarreconocidos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;
import com.belvadex.constanteserrores.ConstantesErrores;

class ProcesarReconocidosTest {

	/** Entry point under test: certificate bytes in, (error, euCompliance text) out. */
	interface Job {
		int run(ProcesarReconocidos pr, byte[] in, ByteArrayOutputStream out) throws Exception;
	}

	static Cred ca;
	/**
	 * DER of the three user certificates, built once from the same root.
	 */
	static byte[] compliant, notCompliant, plain;

	/**
	 * Adds a non-critical qcStatements extension holding one statement per identifier, each with
	 * no statement info.
	 */
	static byte[] qualified(String cn, String... statementIds) throws Exception {
		return TestPki.user("C=ES,O=Test,CN=" + cn, ca, b -> {
			QCStatement[] s = new QCStatement[statementIds.length];
			for (int i = 0; i < s.length; i++) s[i] = new QCStatement(new ASN1ObjectIdentifier(statementIds[i]));
			b.addExtension(Extension.qCStatements, false, new DERSequence(s));
		}).der();
	}

	@BeforeAll
	static void certificates() throws Exception {
		ca = TestPki.root("C=ES,O=Test,CN=Root CA");
		compliant = qualified("Reconocido", "0.4.0.1862.1.4", "0.4.0.1862.1.1");
		notCompliant = qualified("Sin QcCompliance", "0.4.0.1862.1.4");
		plain = TestPki.user("C=ES,O=Test,CN=Normal", ca, null).der();
	}

	static void check(Job job, boolean p7) throws Exception {
		ProcesarReconocidos pr = new ProcesarReconocidos();
		// Each row is input, expected code and expected text: a missing extension gives
		// NO_EUCOMPLIANCE, unparsable input CERT_IN_INCORRECT, and both write "false".
		Object[][] cases = {
			{compliant, ConstantesErrores.OK, "true"},
			{notCompliant, ConstantesErrores.OK, "false"},
			{plain, ConstantesErrores.NO_EUCOMPLIANCE, "false"},
			{new byte[] {1, 2, 3}, ConstantesErrores.CERT_IN_INCORRECT, "false"},
		};
		for (Object[] c : cases) {
			byte[] in = (byte[]) c[0];
			// Only the three-byte input is left unwrapped, since it cannot be parsed as a
			// certificate.
			if (p7 && in.length > 3) in = TestPki.p7(new iaik.x509.X509Certificate(in), ca.cert);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(c[1], job.run(pr, in, out), "case " + c[1] + " " + c[2]);
			assertEquals(c[2], out.toString("ISO8859_1"));
		}
	}

	@Test
	void verifyQualifiedCertDER() throws Exception {
		check(ProcesarReconocidos::verifyQualifiedCertDER, false);
	}

	@Test
	void verifyQualifiedCertPKCS7() throws Exception {
		check(ProcesarReconocidos::verifyQualifiedCertPKCS7, true);
	}

	@Test
	void extractQCStatements() throws Exception {
		check(ProcesarReconocidos::extractQCStatements, false);
	}
}
