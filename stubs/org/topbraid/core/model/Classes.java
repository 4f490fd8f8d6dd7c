/* Stand-in for the maker's org.topbraid.core.model.Classes (the maker's library is not available): class helpers over rdfs:subClassOf, rdf:type and owl:oneOf. */
package org.topbraid.core.model;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Classes {

	/**
	 * @return the instances of the class and of its subclasses (transitively), in the class's model
	 */
	public static Collection<Resource> getAllInstances(Resource cls) {
		Model model = cls.getModel();
		List<Resource> classes = new ArrayList<Resource>();
		classes.add(cls);
		Set<Resource> seen = new HashSet<Resource>(classes);
		for (int i = 0; i < classes.size(); i++) {
			for (Resource sub : model.listSubjectsWithProperty(RDFS.subClassOf, classes.get(i)).toList()) {
				if (seen.add(sub)) {
					classes.add(sub);
				}
			}
		}
		Set<Resource> instances = new LinkedHashSet<Resource>();
		for (Resource c : classes) {
			instances.addAll(model.listSubjectsWithProperty(RDF.type, c).toList());
		}
		return instances;
	}

	public static boolean isEnumeratedClass(Resource cls) {
		return getEnumeratedClass(cls) != null;
	}

	/**
	 * @return the class itself if it has owl:oneOf, else an owl:equivalentClass of it that has, or null
	 */
	public static Resource getEnumeratedClass(Resource cls) {
		if (cls.hasProperty(OWL.oneOf)) {
			return cls;
		}
		StmtIterator it = cls.listProperties(OWL.equivalentClass);
		try {
			while (it.hasNext()) {
				Statement s = it.next();
				if (s.getObject().isResource() && s.getResource().hasProperty(OWL.oneOf)) {
					return s.getResource();
				}
			}
		} finally {
			it.close();
		}
		return null;
	}
}
