// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1.structures;

public class GeneralName {

	/** Type codes are the ASN.1 context tag numbers of GeneralName. */
	public static final int directoryName = 4;

	private final int type;
	private final Object name;

	/**
	 * name: a Name for directoryName, a String for rfc822Name (1), dNSName (2), uniformResourceIdentifier (6),
	 * iPAddress (7, textual); other types carry whatever value they were decoded to.
	 */
	public GeneralName(int type, Object name) {
		this.type = type;
		this.name = name;
	}

	/** Bridge: the ASN.1 tag number of this name's type. */
	public int getType() {
		return type;
	}

	public Object getName() {
		return name;
	}

	public String toString() {
		return String.valueOf(name);
	}
}
