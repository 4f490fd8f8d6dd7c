/* Stand-in for the maker's org.topbraid.jenax.pattern.TestPatternBase (library not available; test only):
 * reads a pattern written as "s p o [listen] [omit] [min=N] [max=N|*]; ..." (nodes as in GraphTestBase;
 * defaults: min=1 max=1; '*' = unbounded, sent as -1) into addPatternMatch calls. */
package org.topbraid.jenax.pattern;

import org.topbraid.jenax.test.GraphTestBase;

public class TestPatternBase {

	public static void addPatterns(String patternSpec, IAddPatternMatch target) {
		for (String part : patternSpec.split(";")) {
			String[] tokens = part.trim().split("\\s+");
			if (tokens.length < 3) {
				continue;
			}
			boolean listen = false;
			boolean omit = false;
			int min = 1;
			int max = 1;
			for (int i = 3; i < tokens.length; i++) {
				if (tokens[i].equals("listen")) {
					listen = true;
				} else if (tokens[i].equals("omit")) {
					omit = true;
				} else if (tokens[i].startsWith("min=")) {
					min = Integer.parseInt(tokens[i].substring(4));
				} else if (tokens[i].startsWith("max=")) {
					String n = tokens[i].substring(4);
					max = n.equals("*") ? -1 : Integer.parseInt(n);
				} else {
					throw new IllegalArgumentException("Bad pattern option: " + tokens[i]);
				}
			}
			target.addPatternMatch(GraphTestBase.triple(tokens), listen, omit, min, max);
		}
	}
}
