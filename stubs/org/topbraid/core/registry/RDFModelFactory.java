/*
 * Stand-in for the maker's org.topbraid.core.registry.RDFModelFactory (the maker's library is not
 * available): builds the session's RDFModel (an OntModel over the base model, its imports, the inference
 * and the system model) and plain Jena OntModels. Imports are never read by Jena's document manager:
 * the maker's IO loads them.
 */
package org.topbraid.core.registry;

import com.hp.hpl.jena.ontology.OntDocumentManager;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.session.ISession;

public class RDFModelFactory {

	private static final RDFModelFactory factory = new RDFModelFactory();

	/** OWL in memory, without reasoner and without reading imports. */
	public static final OntModelSpec SPEC = new OntModelSpec(OntModelSpec.OWL_MEM);

	static {
		OntDocumentManager manager = new OntDocumentManager((String) null);
		manager.setProcessImports(false);
		SPEC.setDocumentManager(manager);
	}

	/** The built-in vocabularies, never loaded as imports (compared without a trailing '#'). */
	private static final List<String> IGNORED_IMPORTS = Arrays.asList(
			"http://www.w3.org/1999/02/22-rdf-syntax-ns",
			"http://www.w3.org/2000/01/rdf-schema",
			"http://www.w3.org/2002/07/owl",
			"http://www.w3.org/2001/XMLSchema");

	public static RDFModelFactory get() {
		return factory;
	}

	public static OntModel createJenaOntologyModel(Model base) {
		return ModelFactory.createOntologyModel(SPEC, base);
	}

	public RDFModel createRDFModel(Model base, Model system, Model inf, ISession session, URI selectedBaseURI) {
		return new RDFModel(base, inf, system, session);
	}

	public boolean isIgnoredImport(URI uri) {
		String s = uri.toString();
		return IGNORED_IMPORTS.contains(s.endsWith("#") ? s.substring(0, s.length() - 1) : s);
	}
}
