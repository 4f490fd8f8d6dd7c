/* Stand-in for the maker's org.topbraid.core.model.SystemTriples (the maker's library is not available): the RDF, RDFS and OWL vocabularies, read from the copies in Jena's jar. */
package org.topbraid.core.model;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.util.FileManager;

public class SystemTriples {

	private static Model vocabulary;

	public static synchronized Model getVocabularyModel() {
		if (vocabulary == null) {
			Model model = ModelFactory.createDefaultModel();
			FileManager.get().readModel(model, "vocabularies/rdf-schema.rdf", "http://www.w3.org/2000/01/rdf-schema", "RDF/XML");
			FileManager.get().readModel(model, "vocabularies/owl.owl", "http://www.w3.org/2002/07/owl", "RDF/XML");
			vocabulary = model;
		}
		return vocabulary;
	}

	public static void addSystemTriples(Model model) {
		model.add(getVocabularyModel());
	}
}
