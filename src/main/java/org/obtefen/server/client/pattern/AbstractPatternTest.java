/*
 * Turns a textual test pattern into the parameter list of one pattern action.
 * TestPatternBase.addPatterns parses the pattern and calls addPatternMatch back once per triple
 * match. Each call appends name/value pairs suffixed with that match's index, and the list is
 * finally passed to the session's pattern action.
 */
package org.obtefen.server.client.pattern;

import com.hp.hpl.jena.graph.Triple;

import java.util.ArrayList;
import java.util.List;

import org.topbraid.jenax.graph.TripleField;
import org.topbraid.jenax.pattern.IAddPatternMatch;
import org.topbraid.jenax.pattern.TestPatternBase;
import org.obtefen.server.client.XMLChecker;

public abstract class AbstractPatternTest extends AbstractGraphTestFromDataString implements IAddPatternMatch {
	final String pattern;
	private List<String> params;

	public AbstractPatternTest(String graphData, String pattern) {
		super(graphData);
		this.pattern = pattern;
	}
	
	void pattern(XMLChecker xmlChecker) {
		params = new ArrayList<String>();
		// Resets the counter so that each pattern action numbers its matches from 0, even when the
		// same test sends a pattern twice.
		matchIndex = 0;
		TestPatternBase.addPatterns(pattern,this);
		graphSession.addAction(xmlChecker, "pattern", params.toArray(new String[0]));
	}
	
	/*
	 * IAddPatternMatch
	 */
	private int matchIndex = 0;
	@Override
	public void addPatternMatch(Triple tri, boolean listen,
			boolean omit, int min, int max) {
		// The index is taken before the increment, so the first match uses suffix 0, for example
		// omit0 and min0.
		int ix = matchIndex++;
		if(omit) {
			params.add("omit" + ix);
			params.add("true");
		}
		if(listen) {
			params.add("listen"+ix);
			params.add("true");
		}
		// Min and max are sent only when they differ from 1, so a match with min 1 and max 3 adds
		// only max0 and 3.
		if(min != 1) {
			params.add("min"+ix);
			params.add(min+"");
		}
		if(max != 1) {
			params.add("max"+ix);
			params.add(max+"");
		}
		// Adds each triple field as name plus index, with its node encoded through the client
		// session.
		for( TripleField tf : TripleField.ALL ) {
			params.add(tf.name + ix);
			params.add(ctSession.encode(tf.getField(tri)));
		}
	}
}
