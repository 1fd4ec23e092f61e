// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs9;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

public class ExtensionRequest extends AttributeValue {

	private static final ObjectID TYPE = new ObjectID("1.2.840.113549.1.9.14");

	private final List<Extension> extensions = new ArrayList<>();

	public ExtensionRequest() {
	}

	public void addExtension(V3Extension extension) throws X509ExtensionException {
		try {
			extensions.add(extension.toExtension());
		} catch (IOException | RuntimeException e) {
			throw new X509ExtensionException("cannot encode extension: " + e);
		}
	}

	public ObjectID getAttributeType() {
		return TYPE;
	}

	public ASN1Object toASN1Object() throws CodingException {
		return new ASN1Object(new Extensions(extensions.toArray(new Extension[0])));
	}
}
