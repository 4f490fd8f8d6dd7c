package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.LinkedList;
import java.util.List;

public class BaseURIHelper {
	public Resource changeBaseURI(Model userAppModel, String newBaseURI) {
		final List<Statement> badImports = new LinkedList<Statement>();
		final List<Statement> goodImports = new LinkedList<Statement>();
		StmtIterator it = userAppModel.listStatements(subjectToMatch(), OWL.imports, (RDFNode) null);
		while (it.hasNext()) {
			Statement st = it.nextStatement();
			if (st.getObject() instanceof Resource) {
				String uri = ((Resource) st.getObject()).getURI();
				if(keepImport(uri)) {
					goodImports.add(st);
				}
				else {
					badImports.add(st);
				} 
			}
		}

		Resource ontology = userAppModel.getResource(newBaseURI);
		userAppModel.remove(userAppModel.listStatements(subjectToMatch(), RDF.type, OWL.Ontology));
		ontology.addProperty(RDF.type, OWL.Ontology);
		for (Statement st : goodImports) {
			ontology.addProperty(OWL.imports, st.getObject());
		}
		userAppModel.remove(badImports);																	
		userAppModel.remove(goodImports);		
		return ontology;
	}

	/**
	 * Override this to get more fine-grained control over what imports are kept in the application.
	 * By default, all models are kept.
	 * @param uri the URI of a base model
	 * @return boolean
	 */
	protected boolean keepImport(String uri) {
		return true;
	}

	/**
	 * @return the (null) resource that triples need to have in order to be included in the new baseURI.
	 * Default: null (resource) matches ALL statements
	 */
	protected Resource subjectToMatch() {
		return null;
	}
}
