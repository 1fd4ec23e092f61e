// Stand-in for the commercial iaik library class of this name: only the members this project calls, backed by Bouncy Castle.
package iaik.asn1.structures;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

public class GeneralNames {

	private final GeneralName[] names;

	/** Used by the extension decoders of this stand-in (iaik.x509.extensions). */
	protected GeneralNames(GeneralName[] names) {
		this.names = names.clone();
	}

	public Enumeration getNames() {
		return Collections.enumeration(Arrays.asList(names));
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (GeneralName n : names) {
			sb.append(sb.length() == 0 ? "" : ",").append(n);
		}
		return sb.toString();
	}
}
