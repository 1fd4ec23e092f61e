// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ObjectID;

public class QCStatement {

	private final ObjectID statementID;

	/** Used by the extension decoder of this stand-in (iaik.x509.extensions.qualified.QCStatements). */
	protected QCStatement(ObjectID statementID) {
		this.statementID = statementID;
	}

	public ObjectID getStatementID() {
		return statementID;
	}

	public String toString() {
		return statementID.getName();
	}
}
