// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

/** PKCS#12 certificate bag: holds one X.509 certificate of a PKCS12. */
public class CertificateBag {

	private final X509Certificate certificate;

	public CertificateBag(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/** The certificates of the bags, in the same order. */
	public static X509Certificate[] getCertificates(CertificateBag[] bags) {
		X509Certificate[] certificates = new X509Certificate[bags.length];
		for (int i = 0; i < bags.length; i++) {
			certificates[i] = bags[i].certificate;
		}
		return certificates;
	}
}
