/* Stand-in for the maker's org.topbraid.jenax.pattern.TestPatternNoListen (library not available; test
 * only): rows {graph data, pattern, triples added later that the client must not receive}. */
package org.topbraid.jenax.pattern;

import java.util.Arrays;
import java.util.Collection;

public class TestPatternNoListen {

	public static Collection<Object[]> data() {
		return Arrays.asList(new Object[][] {
				{ "a p b", "?x p ?y max=*", "c p d" },
				{ "a p b; b q c", "?x p ?y; ?y q ?z listen max=*", "e q f" },
		});
	}
}
