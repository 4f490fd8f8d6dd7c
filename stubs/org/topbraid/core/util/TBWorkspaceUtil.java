/* Stand-in for the maker's org.topbraid.core.util.TBWorkspaceUtil (library not available): the maker's "TopBraid" library project is not shipped here. */
package org.topbraid.core.util;

public class TBWorkspaceUtil {

	/** Would install the maker's "TopBraid" project; there is none here, so it does nothing. */
	public static void unzipTopBraid() {
	}
}
