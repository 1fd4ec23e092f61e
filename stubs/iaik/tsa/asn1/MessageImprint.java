// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.tsa.asn1;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

public class MessageImprint {
	private final org.bouncycastle.asn1.tsp.MessageImprint imprint;

	MessageImprint(org.bouncycastle.asn1.tsp.MessageImprint imprint) {
		this.imprint = imprint;
	}

	public byte[] getHashedMessage() {
		return imprint.getHashedMessage();
	}

	public AlgorithmID getHashAlgorithm() {
		return new AlgorithmID(new ObjectID(imprint.getHashAlgorithm().getAlgorithm().getId()));
	}
}
