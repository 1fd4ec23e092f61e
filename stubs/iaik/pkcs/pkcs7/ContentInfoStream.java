// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;

/**
 * PKCS#7 ContentInfo, for SignedData content only.
 */
public class ContentInfoStream {

	private final SignedDataStream content;
	private byte[] encodedContent;

	/** Parses a ContentInfo: IOException when the bytes are no ContentInfo at all, PKCSParsingException for a bad SignedData. */
	public ContentInfoStream(InputStream in) throws PKCSParsingException, IOException {
		ContentInfo contentInfo;
		try {
			contentInfo = ContentInfo.getInstance(PKCS7Support.read(in));
		} catch (RuntimeException e) {
			throw new IOException("not a PKCS#7 ContentInfo: " + e.getMessage(), e);
		}
		if (!CMSObjectIdentifiers.signedData.equals(contentInfo.getContentType()) || contentInfo.getContent() == null)
			throw new PKCSParsingException("not a PKCS#7 SignedData but " + contentInfo.getContentType());
		SignedData signedData;
		try {
			signedData = SignedData.getInstance(contentInfo.getContent());
			encodedContent = contentInfo.getContent().toASN1Primitive().getEncoded();
		} catch (IOException | RuntimeException e) {
			throw PKCS7Support.parsing("bad PKCS#7 SignedData", e);
		}
		content = new SignedDataStream();
		content.decode(signedData, true);
	}

	public ContentInfoStream(SignedDataStream content) {
		this.content = content;
	}

	public Object getContent() {
		return content;
	}

	/** The encoded SignedData of a parsed ContentInfo (null for one built for output). */
	public InputStream getContentInputStream() {
		return encodedContent == null ? null : new ByteArrayInputStream(encodedContent);
	}

	/** Writes ContentInfo(SignedData), computing the signatures of the signers added. */
	public void writeTo(OutputStream out) throws PKCSException, IOException {
		try {
			out.write(new ContentInfo(CMSObjectIdentifiers.signedData, content.toASN1(0)).getEncoded(ASN1Encoding.DL));
		} catch (GeneralSecurityException e) {
			throw PKCS7Support.withCause(new PKCSException("cannot sign: " + e), e);
		}
	}
}
