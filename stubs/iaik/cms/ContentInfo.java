// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentInfo {
	private final org.bouncycastle.asn1.cms.ContentInfo info;

	// bridge: wraps the Bouncy Castle ContentInfo (used by iaik.tsa.asn1.TimeStampResp)
	public ContentInfo(org.bouncycastle.asn1.cms.ContentInfo info) {
		this.info = info;
	}

	// the encoded content (for a time-stamp token: the SignedData)
	public InputStream getContentInputStream() throws IOException {
		return new ByteArrayInputStream(info.getContent().toASN1Primitive().getEncoded());
	}
}
