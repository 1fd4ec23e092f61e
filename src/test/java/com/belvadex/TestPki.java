/*
 * Builds a throwaway PKI at run time for the tests: RSA key pairs, X.509 certificates chained from
 * a self-signed root through CAs to end users, CRLs, PKCS#12 and certs-only PKCS#7 encodings, and
 * a filled secure container. Every certificate goes through cert(), which root(), ca(), user() and
 * Loaded.addKey() only preset, and a shared counter gives each certificate its own serial.
 * container() opens a container with GestionContenedorSeguro and fills it step by step, turning
 * any nonzero return code into an exception.
 */
package com.belvadex;

import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test helper: makes keys, certificates, CRLs and PKCS#12 files at run time with Bouncy Castle. */
public final class TestPki {

	/**
	 * Milliseconds in a day, as a long, so that products such as 365 * DAY (31,536,000,000) are
	 * computed in long arithmetic and cannot overflow int.
	 */
	public static final long DAY = 24L * 3600 * 1000;
	/**
	 * Four key-usage bits ORed together; the strong-authentication test expects exactly these four
	 * names back from a user certificate.
	 */
	public static final int USER_USAGE = KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
	/**
	 * Seeded from the clock and advanced with incrementAndGet, so serials issued within one run
	 * are strictly increasing and never repeat.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	static {
		// The null check keeps a second Bouncy Castle provider from being added when one is
		// already registered.
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
	}

	/** Extra extensions for a certificate being built. */
	public interface Extensions {
		/**
		 * Called after the standard extensions are added and before signing, so it can add further
		 * extensions to the certificate.
		 */
		void add(X509v3CertificateBuilder b) throws Exception;
	}

	/** A key pair with its certificate. */
	public static final class Cred {
		public final KeyPair keys;
		public final X509Certificate cert;

		Cred(KeyPair keys, X509Certificate cert) {
			this.keys = keys;
			this.cert = cert;
		}

		public byte[] der() throws Exception {
			return cert.getEncoded();
		}

		/** Issuer string and decimal serial, as the container's aliases use them. */
		public String issuer() {
			// Re-parsing the issuer's DER through X500Name gives Bouncy Castle's string form, such
			// as C=ES,O=Test,CN=Sub CA, which the tests pass as the issuer of a key in the
			// container.
			return X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).toString();
		}

		public String serial() {
			return cert.getSerialNumber().toString();
		}
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	public static Cred root(String dn) throws Exception {
		return cert(dn, null, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, 0, null);
	}

	public static Cred ca(String dn, Cred issuer) throws Exception {
		return cert(dn, issuer, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, 0, null);
	}

	public static Cred user(String dn, Cred issuer, Extensions extra) throws Exception {
		return cert(dn, issuer, false, USER_USAGE, 0, extra);
	}

	/**
	 * A certificate signed by issuer (self-signed when null); ca adds BasicConstraints(cA); keyUsage 0 leaves
	 * KeyUsage out; shiftDays moves the validity (negative: already expired).
	 */
	public static Cred cert(String dn, Cred issuer, boolean ca, int keyUsage, int shiftDays, Extensions extra) throws Exception {
		KeyPair kp = keyPair();
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		X500Name subject = new X500Name(dn);
		// The issuer name is copied from the issuer's subject DER, so the two names match exactly.
		X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded());
		// Validity runs from one day before the shifted now to 365 days after it; with shiftDays
		// -400 the certificate expired 35 days ago.
		long now = System.currentTimeMillis() + shiftDays * DAY;
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
				new Date(now - DAY), new Date(now + 365 * DAY), subject, kp.getPublic());
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(kp.getPublic()));
		if (issuer != null) {
			// The authority key identifier is derived from the issuer's public key, so it equals
			// the subject key identifier that the issuer certificate carries.
			b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer.keys.getPublic()));
		}
		// BasicConstraints is added, as critical, only for CAs; user certificates get none unless
		// extra adds it.
		if (ca) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		if (keyUsage != 0) b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		if (extra != null) extra.add(b);
		// A null issuer means self-signed: the new private key signs its own certificate.
		KeyPair signer = issuer == null ? kp : issuer.keys;
		X509Certificate c = new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
		return new Cred(kp, c);
	}

	/** A CRL of the CA revoking the given serials. */
	public static byte[] crl(Cred ca, BigInteger... revoked) throws Exception {
		Date now = new Date();
		// The CRL is dated an hour back and is valid for seven days; with no serials given it
		// revokes nothing, and each listed serial is revoked now with reason value 0.
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.cert.getSubjectX500Principal().getEncoded()), new Date(now.getTime() - 3600000));
		b.setNextUpdate(new Date(now.getTime() + 7 * DAY));
		for (BigInteger s : revoked) b.addCRLEntry(s, now, 0);
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca.keys.getPublic()));
		X509CRLHolder h = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.keys.getPrivate()));
		return h.getEncoded();
	}

	/** A PKCS#12 holding the key and certificate of c (followed by the chain), protected by pass. */
	public static byte[] p12(Cred c, String pass, X509Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with nulls initialises an empty keystore, which is required before any entry can
		// be set.
		ks.load(null, null);
		Certificate[] all = new Certificate[chain.length + 1];
		all[0] = c.cert;
		System.arraycopy(chain, 0, all, 1, chain.length);
		// The entry's chain starts with c's own certificate, followed by chain in the order given;
		// the key password equals the file password.
		ks.setKeyEntry("key", c.keys.getPrivate(), pass.toCharArray(), all);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, pass.toCharArray());
		return out.toByteArray();
	}

	/** A certs-only PKCS#7 (SignedData without signers) holding certs in the given order. */
	public static byte[] p7(X509Certificate... certs) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addCertificates(new JcaCertStore(java.util.Arrays.asList(certs)));
		return g.generate(new CMSAbsentContent()).getEncoded();
	}

	/** A new container in dir holding a root CA, a sub CA, both CRLs (revoking nothing) and a user's key. */
	public static final class Loaded {
		public final String path;
		public final GestionContenedorSeguro gcs;
		public final Cred root, sub, user;

		Loaded(String path, GestionContenedorSeguro gcs, Cred root, Cred sub, Cred user) {
			this.path = path;
			this.gcs = gcs;
			this.root = root;
			this.sub = sub;
			this.user = user;
		}

		/** A further key of the sub CA, with the given key usage, inserted from a PKCS#12. */
		public Cred addKey(String cn, int usage) throws Exception {
			// Signed by the sub CA, whose chain up to the root is already in the container.
			Cred k = cert("C=ES,O=Test,CN=" + cn, sub, false, usage, 0, null);
			check(gcs.insertKeyEntry(p12(k, "p12pass"), "p12pass"), "insertKeyEntry");
			return k;
		}
	}

	public static Loaded container(String path, String pass) throws Exception {
		GestionContenedorSeguro gcs = GestionContenedorSeguro.getInstance(path, pass);
		Cred root = root("C=ES,O=Test,CN=Root CA");
		Cred sub = ca("C=ES,O=Test,CN=Sub CA", root);
		Cred user = user("C=ES,O=Test,CN=User", sub, null);
		// The container is created first, each CA certificate is followed by its CRL with the root
		// before the sub CA, and the user's key comes last.
		check(gcs.newKeyStore(), "newKeyStore");
		check(gcs.insertRootCertificate(root.der()), "insert root");
		check(gcs.writeCRL(crl(root), path, pass), "root CRL");
		check(gcs.insertRootCertificate(sub.der()), "insert sub CA");
		check(gcs.writeCRL(crl(sub), path, pass), "sub CA CRL");
		check(gcs.insertKeyEntry(p12(user, "p12pass"), "p12pass"), "insertKeyEntry");
		return new Loaded(path, gcs, root, sub, user);
	}

	private static void check(int code, String what) {
		// Any nonzero code throws with the step name and the code, so a failing setup shows which
		// step broke.
		if (code != 0) throw new IllegalStateException(what + " returned " + code);
	}
}
