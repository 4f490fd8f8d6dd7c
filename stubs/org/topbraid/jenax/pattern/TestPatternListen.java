/* Stand-in for the maker's org.topbraid.jenax.pattern.TestPatternListen (library not available; test
 * only): rows {graph data, listening pattern, triples added later that the client must receive}. */
package org.topbraid.jenax.pattern;

import java.util.Arrays;
import java.util.Collection;

public class TestPatternListen {

	public static Collection<Object[]> data() {
		return Arrays.asList(new Object[][] {
				{ "a p b", "?x p ?y listen max=*", "c p d" },
				{ "a p b; b q c", "?x p ?y; ?y q ?z listen max=*", "b q d" },
		});
	}
}
