/*
 * Adapts a Jena ResultSet to an Iterator of QuerySolution: hasNext and remove delegate directly,
 * next maps to nextSolution, and getResultVars exposes the query's variable names.
 */
package org.obtefen.server.cursors;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;

import java.util.Iterator;
import java.util.List;

public class SparqlIterator implements Iterator<QuerySolution> {

	private final ResultSet rs;

	public SparqlIterator(ResultSet rs) {
		this.rs = rs;
	}
	
	public List<String> getResultVars() {
		return rs.getResultVars();
	}

	@Override
	public boolean hasNext() {
		return rs.hasNext();
	}

	@Override
	public QuerySolution next() {
		return rs.nextSolution();
	}

	@Override
	public void remove() {
		rs.remove();
	}

}
