/*
 * Runs the parameterized tests inherited from AbsPatternListen with useStartAppSession returning
 * false, passing each constructor parameter triple unchanged to the superclass.
 */
package org.obtefen.server.client.pattern;

import org.junit.runner.RunWith;
import org.topbraid.javax.NamedParameterized;

@RunWith(NamedParameterized.class)
public class StartSessionPatternListen extends AbsPatternListen {

	public StartSessionPatternListen(String graphData, String pattern, String listen) {
		super(graphData,pattern,listen);
	}

	@Override
	protected boolean useStartAppSession() {
		return false;
	}
}
