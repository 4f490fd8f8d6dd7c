/* Stand-in for the maker's org.topbraid.jenax.pattern.TestPatternExtent (library not available; test
 * only): rows {graph data, pattern, triples the match must deliver}, in the syntax of GraphTestBase and
 * TestPatternBase. */
package org.topbraid.jenax.pattern;

import java.util.Arrays;
import java.util.Collection;

public class TestPatternExtent {

	public static Collection<Object[]> data() {
		return Arrays.asList(new Object[][] {
				{ "a p b; b q c; d p e", "?x p ?y max=*; ?y q ?z", "a p b; b q c" },
				{ "a p b; a p c; a r 'x'", "a p ?y max=*; a r ?z omit", "a p b; a p c" },
		});
	}
}
