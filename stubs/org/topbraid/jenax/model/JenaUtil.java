/* Stand-in for the maker's org.topbraid.jenax.model.JenaUtil (library not available): default graphs and
 * models (in memory, without reification) and removeAll. */
package org.topbraid.jenax.model;

import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.ReificationStyle;

public class JenaUtil {

	public static final ReificationStyle NoReification = ReificationStyle.Minimal;

	public static Graph createDefaultGraph() {
		return Factory.createGraphMem(NoReification);
	}

	public static Model createDefaultModel() {
		return createDefaultModel(createDefaultGraph());
	}

	/** A model over the graph (no copy). */
	public static Model createDefaultModel(Graph graph) {
		return ModelFactory.createModelForGraph(graph);
	}

	/** Removes the statements matching s p o; null matches anything. */
	public static void removeAll(Model model, Resource s, Property p, RDFNode o) {
		model.removeAll(s, p, o);
	}
}
