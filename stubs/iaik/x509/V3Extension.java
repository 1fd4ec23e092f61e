// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.IssuerAltName;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.SubjectInfoAccess;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.qualified.QCStatements;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

public abstract class V3Extension {

	private boolean critical;

	public boolean isCritical() {
		return critical;
	}

	public String getName() {
		return getObjectID().getName();
	}

	/** The OID of this extension (the subclass's static oid). */
	protected abstract ObjectID getObjectID();

	/** Fills this extension from the decoded extnValue; runtime exceptions mean a bad encoding. */
	protected abstract void decode(ASN1Primitive value) throws IOException;

	/** The extnValue content of this extension. */
	protected abstract ASN1Encodable encode();

	/** Bridge: the Bouncy Castle form of this extension (for ExtensionRequest). */
	public final Extension toExtension() throws IOException {
		return new Extension(new ASN1ObjectIdentifier(getObjectID().getID()), critical, encode().toASN1Primitive().getEncoded("DER"));
	}

	/** The extension with the given OID from a certificate/CRL extension list, decoded; null when absent. */
	static V3Extension get(Extensions extensions, ObjectID oid) throws X509ExtensionInitException {
		if (extensions == null) {
			return null;
		}
		Extension e = extensions.getExtension(new ASN1ObjectIdentifier(oid.getID()));
		if (e == null) {
			return null;
		}
		V3Extension ext = create(oid);
		try {
			ext.decode(ASN1Primitive.fromByteArray(e.getExtnValue().getOctets()));
		} catch (IOException | RuntimeException ex) {
			throw new X509ExtensionInitException("cannot decode extension " + oid.getID() + ": " + ex.getMessage());
		}
		ext.critical = e.isCritical();
		return ext;
	}

	private static V3Extension create(ObjectID oid) {
		if (oid.equals(KeyUsage.oid)) return new KeyUsage(0);
		if (oid.equals(ExtendedKeyUsage.oid)) return new ExtendedKeyUsage();
		if (oid.equals(BasicConstraints.oid)) return new BasicConstraints();
		if (oid.equals(SubjectKeyIdentifier.oid)) return new SubjectKeyIdentifier();
		if (oid.equals(AuthorityKeyIdentifier.oid)) return new AuthorityKeyIdentifier();
		if (oid.equals(CertificatePolicies.oid)) return new CertificatePolicies();
		if (oid.equals(SubjectAltName.oid)) return new SubjectAltName();
		if (oid.equals(IssuerAltName.oid)) return new IssuerAltName();
		if (oid.equals(CRLDistributionPoints.oid)) return new CRLDistributionPoints();
		if (oid.equals(AuthorityInfoAccess.oid)) return new AuthorityInfoAccess();
		if (oid.equals(SubjectInfoAccess.oid)) return new SubjectInfoAccess();
		if (oid.equals(SubjectDirectoryAttributes.oid)) return new SubjectDirectoryAttributes();
		if (oid.equals(NetscapeCertType.oid)) return new NetscapeCertType();
		if (oid.equals(QCStatements.oid)) return new QCStatements();
		return new UnknownExtension(oid);
	}
}
