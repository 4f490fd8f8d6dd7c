/*
 * Runs a SPARQL SELECT through the parent cursor and also keeps a triple and a list of grid
 * properties for callers to read back. The iterator getter returns a fresh iterator over the
 * stored list on each call.
 */
package org.obtefen.server.cursors;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;

import java.util.Iterator;
import java.util.List;

import org.topbraid.core.util.IParameterProvider;

public class FindGridSPOCursor extends SPARQLSelectCursor {

    private Triple triple;
    private List<Node> gridProperties;

    public FindGridSPOCursor(Model queryModel, String query,
	    IParameterProvider pp, Triple t, List<Node> gridProperties) {
	super(queryModel, query, pp);
	this.triple = t;
	this.gridProperties = gridProperties;
    }

    public Triple getTriple() {
	return triple;
    }

    public Iterator<Node> getGridPropertiesIter() {
	return gridProperties.iterator();
    }
}
