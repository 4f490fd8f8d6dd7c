/*
 * Stand-in for the maker's org.topbraid.core.rdf.RDFModel (the maker's library is not available): the
 * OntModel a session works on. Its base model is the session's selected base model; sub-models are the
 * session's models of the owl:imports (attached by loadImports), the inference and the system model.
 * Writes to the union land in the base model. Also a store of run-time objects.
 */
package org.topbraid.core.rdf;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.ontology.impl.OntModelImpl;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.topbraid.core.registry.RDFModelFactory;
import org.topbraid.core.session.AbstractSession;
import org.topbraid.core.session.ISession;

public class RDFModel extends OntModelImpl {

	private final Model inferenceModel;

	private final Model systemModel;

	private final ISession session;

	private final List<Model> importModels = new CopyOnWriteArrayList<Model>();

	private final Map<String, Object> runtimeObjects = new ConcurrentHashMap<String, Object>();

	/**
	 * @param session the session whose models of the imports are attached, may be null
	 */
	public RDFModel(Model base, Model inf, Model system, ISession session) {
		super(RDFModelFactory.SPEC, base);
		this.inferenceModel = inf;
		this.systemModel = system;
		this.session = session;
		loadImports();
		addSubModel(inf, false);
		addSubModel(system, false);
		rebind();
	}

	/**
	 * Attaches the session's models of the owl:imports (transitively) that are not attached yet.
	 */
	@Override
	public void loadImports() {
		if (!(session instanceof AbstractSession)) {
			return; // also while the super constructor runs
		}
		List<Model> todo = new ArrayList<Model>();
		todo.add(getBaseModel());
		todo.addAll(importModels);
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < todo.size(); i++) {
			NodeIterator it = todo.get(i).listObjectsOfProperty(OWL.imports);
			while (it.hasNext()) {
				RDFNode node = it.next();
				if (!node.isURIResource() || !seen.add(((Resource) node).getURI())) {
					continue;
				}
				URI uri = URI.create(((Resource) node).getURI());
				if (RDFModelFactory.get().isIgnoredImport(uri)) {
					continue;
				}
				Model model = ((AbstractSession) session).getBaseModel(uri);
				if (model != null && model.getGraph() != getBaseGraph() && !importModels.contains(model)) {
					importModels.add(model);
					addSubModel(model, false);
					todo.add(model);
				}
			}
		}
		rebind();
	}

	/**
	 * @return the session's models of the imports
	 */
	public List<Model> getImportModels() {
		return importModels;
	}

	public Model getInferenceModel() {
		return inferenceModel;
	}

	public Model getSystemModel() {
		return systemModel;
	}

	public Object getRuntimeObject(String key) {
		return runtimeObjects.get(key);
	}

	public void setRuntimeObject(String key, Object value) {
		runtimeObjects.put(key, value);
	}

	public Resource asRDFResource(Node node) {
		return wrapAsResource(node);
	}
}
