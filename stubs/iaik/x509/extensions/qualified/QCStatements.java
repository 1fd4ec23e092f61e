// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions.qualified;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.extensions.qualified.structures.QCStatement;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class QCStatements extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.3");

	private ASN1Primitive value;
	private QCStatement[] statements = new QCStatement[0];

	public QCStatement[] getQCStatements() {
		return statements.clone();
	}

	protected ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive v) {
		ASN1Sequence seq = ASN1Sequence.getInstance(v);
		QCStatement[] result = new QCStatement[seq.size()];
		for (int i = 0; i < result.length; i++) {
			org.bouncycastle.asn1.x509.qualified.QCStatement s = org.bouncycastle.asn1.x509.qualified.QCStatement.getInstance(seq.getObjectAt(i));
			// Only the statement ID survives decoding here, and any statementInfo is dropped,
			// although RFC 3739 lets a statement carry one.
			result[i] = new QCStatement(new ObjectID(s.getStatementId().getId())) {};
		}
		statements = result;
		value = v;
	}

	protected ASN1Encodable encode() {
		return value != null ? value : new DERSequence();
	}
}
