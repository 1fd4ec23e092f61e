// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs10;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificateRequest {

	private final PublicKey publicKey;
	private final Name subject;
	private Attribute[] attributes = new Attribute[0];
	private byte[] encoded;

	public CertificateRequest(PublicKey publicKey, Name subject) {
		this.publicKey = publicKey;
		this.subject = subject;
	}

	public void setAttributes(Attribute[] attributes) {
		this.attributes = attributes.clone();
	}

	public void sign(AlgorithmID signatureAlgorithm, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		// Unlike the library class, this stub signs through Bouncy Castle, and as a side effect
		// adds that provider to java.security.Security for the whole process when no "BC" provider
		// is registered yet.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		try {
			PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(X500Name.getInstance(subject.getEncoded()), publicKey);
			for (Attribute a : attributes) {
				AttributeValue v = a.getAttributeValue();
				builder.addAttribute(new ASN1ObjectIdentifier(v.getAttributeType().getID()), v.toASN1Object().toASN1Primitive());
			}
			ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm.getImplementationName()).setProvider("BC").build(key);
			encoded = builder.build(signer).getEncoded();
		} catch (OperatorCreationException e) {
			Throwable cause = e.getCause();
			if (cause instanceof InvalidKeyException) {
				throw (InvalidKeyException)cause;
			}
			if (cause instanceof NoSuchAlgorithmException) {
				throw (NoSuchAlgorithmException)cause;
			}
			throw new NoSuchAlgorithmException("cannot create signer: " + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException("unknown signature algorithm: " + e.getMessage(), e);
		} catch (CodingException | IOException | RuntimeException e) {
			throw new SignatureException("cannot sign request: " + e.getMessage(), e);
		}
	}

	/** Writes the DER-encoded signed request. */
	public void writeTo(OutputStream out) {
		if (encoded == null) {
			throw new IllegalStateException("request not signed");
		}
		try {
			out.write(encoded);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
