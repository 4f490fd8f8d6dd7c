/*
 * Stand-in for the maker's org.topbraid.core.session.AbstractSession (the maker's library is not
 * available): the base of the sessions; subclasses load the selected base model and create the RDFModel.
 */
package org.topbraid.core.session;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.net.URI;

import org.topbraid.core.change.TripleChangeRecord;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.registry.RDFModelFactory;

public abstract class AbstractSession implements ISession {

	private final URI selectedBaseURI;

	protected Model baseModel;

	protected RDFModel rdfModel;

	protected AbstractSession(URI selectedBaseURI) {
		this.selectedBaseURI = selectedBaseURI;
	}

	/**
	 * @return the session's model of the graph with this base URI (e.g. of an import), or null
	 */
	public abstract Model getBaseModel(URI baseURI);

	/**
	 * @return whether the session may make the triple change (else the record says why not)
	 */
	public abstract boolean isPermitted(TripleChangeRecord record);

	public RDFModel getModel() {
		return rdfModel;
	}

	public Model getSelectedBaseModel() {
		return baseModel;
	}

	public URI getSelectedBaseURI() {
		return selectedBaseURI;
	}

	/**
	 * @return a new RDFModel over an empty base model with the session's prefixes, to be written as the
	 *         session's configuration copy
	 */
	public RDFModel createConfigRDFModel() {
		Model config = ModelFactory.createDefaultModel();
		config.setNsPrefixes(rdfModel.getBaseModel());
		return RDFModelFactory.get().createRDFModel(config, rdfModel.getSystemModel(), rdfModel.getInferenceModel(), null, selectedBaseURI);
	}
}
