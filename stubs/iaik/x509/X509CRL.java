// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * Unlike the library class, which extends java.security.cert.X509CRL, this stub extends nothing
 * and wraps a JDK CRL parsed by Bouncy Castle, so it cannot be passed where a
 * java.security.cert.CRL is expected.
 */
public class X509CRL {

	private final byte[] der;
	private final java.security.cert.X509CRL crl;
	private final Extensions extensions;
	private final Name issuer;

	public X509CRL(byte[] crl) throws CRLException {
		this(new ByteArrayInputStream(crl));
	}

	public X509CRL(InputStream in) throws CRLException {
		X509Certificate.addBC();
		try {
			crl = (java.security.cert.X509CRL)CertificateFactory.getInstance("X.509", "BC").generateCRL(in);
			if (crl == null) {
				throw new CRLException("no CRL found");
			}
			der = crl.getEncoded();
			CertificateList bc = CertificateList.getInstance(der);
			extensions = bc.getTBSCertList().getExtensions();
			issuer = X509Certificate.name(bc.getIssuer());
		} catch (java.security.cert.CertificateException | NoSuchProviderException | RuntimeException e) {
			throw new CRLException("cannot parse CRL: " + e.getMessage(), e);
		}
	}

	public Principal getIssuerDN() {
		return issuer;
	}

	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		return V3Extension.get(extensions, oid);
	}

	public void verify(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		try {
			crl.verify(key);
		} catch (CRLException e) {
			throw new SignatureException("cannot verify CRL: " + e.getMessage(), e);
		}
	}

	public boolean isRevoked(X509Certificate certificate) {
		return crl.getRevokedCertificate(certificate.getSerialNumber()) != null;
	}

	public Date getThisUpdate() {
		return crl.getThisUpdate();
	}

	public Date getNextUpdate() {
		return crl.getNextUpdate();
	}

	/** The revoked entries; each element prints as "serialNumber: <decimal>, revocationDate: <date>". */
	public Enumeration listCertificates() {
		// Each element is a private class that offers only toString, unlike the library's public
		// RevokedCertificate entries with their own getters, so callers can only print these
		// entries.
		List<RevokedCertificate> list = new ArrayList<>();
		Set<? extends X509CRLEntry> entries = crl.getRevokedCertificates();
		if (entries != null) {
			for (X509CRLEntry e : entries) {
				list.add(new RevokedCertificate(e));
			}
		}
		return Collections.enumeration(list);
	}

	public byte[] toByteArray() {
		return der.clone();
	}

	public String toString() {
		return crl.toString();
	}

	/** One revoked-certificate entry. */
	private static final class RevokedCertificate {

		private final X509CRLEntry entry;

		RevokedCertificate(X509CRLEntry entry) {
			this.entry = entry;
		}

		public String toString() {
			return "serialNumber: " + entry.getSerialNumber() + ", revocationDate: " + entry.getRevocationDate();
		}
	}
}
