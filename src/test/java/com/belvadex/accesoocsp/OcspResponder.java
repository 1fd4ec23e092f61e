package com.belvadex.accesoocsp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;

import com.belvadex.TestPki;
import com.belvadex.TestPki.Cred;

/** Test fixture: an `openssl ocsp` responder on a free port (its -port takes no address), queried at http://127.0.0.1:port/. */
public final class OcspResponder implements AutoCloseable {

	private final Process process;

	/**
	 * Starts the responder in dir on port, signing with signer, for the certificates issued by cas (sent with the
	 * responses after the signer's); good and revoked are its index.
	 */
	public OcspResponder(Path dir, int port, Cred signer, Cred[] cas, Cred[] good, Cred... revoked) throws Exception {
		this(dir, port, signer, cas, List.of("-rother", "ca.pem"), good, revoked);
	}

	/** As above, with certs (none: only the signer's; "-resp_no_certs": none) in place of sending cas. */
	public OcspResponder(Path dir, int port, Cred signer, Cred[] cas, List<String> certs, Cred[] good, Cred... revoked) throws Exception {
		Files.createDirectories(dir);
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder index = new StringBuilder();
		for (Cred c : good) index.append(line("V", f.format(c.cert.getNotAfter()), "", c));
		for (Cred c : revoked) index.append(line("R", f.format(c.cert.getNotAfter()), f.format(new Date()), c));
		Files.writeString(dir.resolve("index.txt"), index);
		List<byte[]> caDer = new ArrayList<>();
		for (Cred c : cas) caDer.add(c.der());
		pem(dir.resolve("ca.pem"), "CERTIFICATE", caDer);
		pem(dir.resolve("ocsp.pem"), "CERTIFICATE", List.of(signer.der()));
		pem(dir.resolve("ocsp.key"), "PRIVATE KEY", List.of(signer.keys.getPrivate().getEncoded()));
		List<String> command = new ArrayList<>(List.of("openssl", "ocsp", "-index", "index.txt", "-port", String.valueOf(port), "-rsigner", "ocsp.pem",
				"-rkey", "ocsp.key", "-CA", "ca.pem", "-nmin", "5"));
		command.addAll(certs);
		process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		CountDownLatch ready = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.ISO_8859_1))) {
				for (String l; (l = r.readLine()) != null;) if (l.contains("waiting for OCSP client connections")) ready.countDown();
			} catch (Exception e) {
				// the process was stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		if (!ready.await(15, TimeUnit.SECONDS)) {
			close();
			throw new IllegalStateException("openssl ocsp did not start");
		}
	}

	private static String line(String state, String expiry, String revoked, Cred c) {
		String hex = c.cert.getSerialNumber().toString(16).toUpperCase();
		if (hex.length() % 2 != 0) hex = "0" + hex;
		return state + "\t" + expiry + "\t" + revoked + "\t" + hex + "\tunknown\t/CN=" + c.serial() + "\n";
	}

	private static void pem(Path file, String type, List<byte[]> ders) throws Exception {
		StringBuilder s = new StringBuilder();
		for (byte[] der : ders)
			s.append("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der) + "\n-----END " + type + "-----\n");
		Files.writeString(file, s);
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
	}

	/** A port free at the time of the call. */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A user certificate of ca whose AuthorityInfoAccess gives url as its OCSP responder. */
	public static Cred user(String cn, Cred ca, String url) throws Exception {
		return TestPki.user("C=ES,O=Test,CN=" + cn, ca, b -> b.addExtension(Extension.authorityInfoAccess, false,
				new DERSequence(new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, url)))));
	}

	/** A responder certificate issued by ca, with ExtendedKeyUsage OCSPSigning or else clientAuth. */
	public static Cred signer(Cred ca, boolean ocspSigning) throws Exception {
		return TestPki.cert("C=ES,O=Test,CN=OCSP", ca, false, TestPki.USER_USAGE, 0, b -> b.addExtension(Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(ocspSigning ? KeyPurposeId.id_kp_OCSPSigning : KeyPurposeId.id_kp_clientAuth)));
	}

	/** A PKCS#7 (SignedData without signers) holding the certificates. */
	public static String url(int port) {
		return "http://127.0.0.1:" + port + "/";
	}
}
