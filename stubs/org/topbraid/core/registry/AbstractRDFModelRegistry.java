/*
 * Stand-in for the maker's org.topbraid.core.registry.AbstractRDFModelRegistry (the maker's library is
 * not available): told of every session RDFModel and its parts.
 */
package org.topbraid.core.registry;

import com.hp.hpl.jena.rdf.model.Model;

import org.topbraid.core.rdf.RDFModel;

public abstract class AbstractRDFModelRegistry {

	/**
	 * Nothing to record: the RDFModel keeps its own base, inference and system models
	 * (see RDFModelFactory), which is all that ModelUtil.getRegularModels needs.
	 */
	public void registerRDFModel(RDFModel rdfModel, Model base, Model inf, Model system) {
	}
}
