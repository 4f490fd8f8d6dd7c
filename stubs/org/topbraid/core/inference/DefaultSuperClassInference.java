/*
 * Stand-in for the maker's org.topbraid.core.inference.DefaultSuperClassInference (the maker's library
 * is not available): infers "rdfs:subClassOf owl:Thing" for the named OWL classes (outside the
 * built-in vocabularies) that have no superclass.
 */
package org.topbraid.core.inference;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import org.eclipse.core.runtime.IProgressMonitor;
import org.topbraid.core.util.ResourceVisibility;

public class DefaultSuperClassInference {

	/**
	 * Adds the inferred triples of the ontology model into the inference model.
	 */
	public void init(OntModel ontModel, Model infModel, IProgressMonitor monitor) {
		for (Resource cls : ontModel.listSubjectsWithProperty(RDF.type, OWL.Class).toList()) {
			if (cls.isURIResource() && ResourceVisibility.isVisible(cls) && !cls.hasProperty(RDFS.subClassOf)) {
				infModel.add(cls, RDFS.subClassOf, OWL.Thing);
			}
		}
	}
}
