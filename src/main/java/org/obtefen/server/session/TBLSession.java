/*
 * Concrete session that builds a fresh default model and a system model seeded with system
 * triples, and passes both to the base class. Base-model lookups by graph or by URI are delegated
 * to the client application session. Application sessions permit every triple change, while other
 * sessions fall back to the inherited permission check.
 */
package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;

import java.net.URI;

import org.topbraid.core.change.TripleChangeRecord;
import org.topbraid.core.model.SystemTriples;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.util.ModelUtil;
import org.obtefen.server.TBLException;

public class TBLSession extends AbstractTBLSession {

	TBLSession(URI baseURI, ClientApplicationSession clientSession) throws TBLException {
		super(baseURI, ModelUtil.createDefaultModel(), systemModel(), clientSession );
	}

	private static Model systemModel() {
		Model systemModel = ModelUtil.createDefaultModel();
		SystemTriples.addSystemTriples(systemModel);
		return systemModel;
	}
	
	public Model getBaseModel(Graph graph) {
		return clientApplicationSession.getBaseModel(graph);
	}

	public Model getBaseModel(URI baseURI) {
		return clientApplicationSession.getBaseModel(baseURI);
	}

	/**
	 * Not supported by this session type, so every call throws.
	 */
	public RDFModel getRDFModel(URI baseURI) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isPermitted(TripleChangeRecord t) {
		if (isApplicationSession()) {
			return true;
		}
		return super.isPermitted(t);
	}

}
