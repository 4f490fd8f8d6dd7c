/*
 * Runs the parameterized tests inherited from AbsPatternExtent with useStartAppSession returning
 * false, passing each constructor parameter triple unchanged to the superclass.
 */
package org.obtefen.server.client.pattern;

import org.junit.runner.RunWith;
import org.topbraid.javax.NamedParameterized;

@RunWith(NamedParameterized.class)
public class StartSessionPatternExtent extends AbsPatternExtent {

	public StartSessionPatternExtent(String graphData, String pattern, String extent) {
		super(graphData,pattern,extent);
	}

	@Override
	protected boolean useStartAppSession() {
		return false;
	}
}
