package org.obtefen.server.dictionary;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A dictionary of the labels of one model, the graph with base URI {@link #baseURI}
 * and its imports.
 */
public abstract class AbstractModelDict extends AbstractDict {

	/**
	 * The model whose labels are looked up; null for a Lucene dictionary that is only
	 * asked about its index.
	 */
	protected final Model model;

	protected final URI baseURI;

	/**
	 * The label properties of {@link #model} and their priorities.
	 */
	protected LabelPriority labelPriorities;

	protected AbstractModelDict(Model model, URI baseURI) {
		this.model = model;
		this.baseURI = baseURI;
		if (model != null) {
			labelPriorities = new LabelPriority(model);
		}
	}

	/**
	 * @return the part of the URI after the last '#' or '/'
	 */
	public static String getRealLocalName(String uri) {
		return uri.substring(Math.max(uri.lastIndexOf('#'), uri.lastIndexOf('/')) + 1);
	}

	/**
	 * @return the local name of the URI, or the whole URI if it has none
	 */
	static String getLocalName(String uri) {
		String localName = getRealLocalName(uri);
		return localName.length() == 0 ? uri : localName;
	}

	/**
	 * @see #listMatchingResources(String, String, Resource)
	 */
	public abstract Iterator<DictionaryEntry> listMatchingResources(String prefix, String fromAfter);

	/**
	 * @return null: this dictionary keeps no deletes
	 */
	@Override
	public Iterator<DictionaryEntry> listMatchingDeletes(String prefix, String fromAfter, Resource type) {
		return null;
	}

	/**
	 * Forgets what is cached about the index.
	 */
	public void invalidate() {
	}

	/**
	 * @return whether the property is a label property: rdfs:label, its sub-properties,
	 * or the pseudo properties of local names (also null and "")
	 */
	public boolean isLabelProperty(String uri) {
		return labelPriorities.isLabelProperty(uri);
	}

	/**
	 * @param t a triple with a label property
	 * @return the entry of its label, with the types the subject has in the model
	 */
	protected DictionaryEntry createEntry(Triple t) {
		Node o = t.getObject();
		return new DictionaryEntry(
				AbstractListenerMemoryDict.getUriOrBlankNodeId(t.getSubject()),
				o.isLiteral() ? o.getLiteralLexicalForm() : o.toString(),
				getTypes((Resource) model.getRDFNode(t.getSubject())),
				t.getPredicate().getURI(),
				o.isLiteral() ? o.getLiteralLanguage() : null);
	}

	/**
	 * @param t a deleted triple with a label property or rdf:type
	 * @param isLabel whether the property is a label property
	 * @return the entry to remove: the label entry, or else the local name entry with the types
	 */
	protected DictionaryEntry createDeletingEntry(Triple t, boolean isLabel) {
		if (isLabel) {
			return createEntry(t);
		}
		Node object = t.getObject();
		Set<String> types = inferParentTypes((Resource) model.getRDFNode(object));
		types.add(object.getURI());
		return IndexCreator.createLocalnameEntry(t, types);
	}

	/**
	 * @return a new set of the URIs of the super classes of the class r
	 */
	protected Set<String> inferParentTypes(Resource r) {
		return IndexCreator.inferParentTypes(r, IndexCreator.createSubClassHierarchy(model, baseURI));
	}

	/**
	 * @return the rdf:types of r and their super classes
	 */
	protected Set<String> getTypes(Resource r) {
		Set<String> types = new HashSet<String>();
		StmtIterator it = model.listStatements(r, RDF.type, (RDFNode) null);
		while (it.hasNext()) {
			RDFNode type = it.nextStatement().getObject();
			if (type.isURIResource()) {
				types.add(((Resource) type).getURI());
				types.addAll(inferParentTypes((Resource) type));
			}
		}
		return types;
	}

	/**
	 * @return the preferred one of the two labels in the language lang
	 */
	public DictionaryEntry getPreferred(DictionaryEntry current, DictionaryEntry candidate, String lang) {
		return labelPriorities.getPreferred(current, candidate, lang);
	}

	DictionaryEntry findLabelFor(Resource r, String lang) {
		return fallbackFindLabelFor(r, lang);
	}

	/**
	 * Reads the label of r from the model.
	 * 
	 * @return the preferred label, the local name entry of a URI resource without label,
	 * or null for a blank node without label
	 */
	DictionaryEntry fallbackFindLabelFor(Resource r, String lang) {
		DictionaryEntry label = null;
		StmtIterator it = model.listStatements(r, null, (RDFNode) null);
		while (it.hasNext()) {
			Statement s = it.nextStatement();
			if (s.getObject().isLiteral() && isLabelProperty(s.getPredicate().getURI())) {
				label = labelPriorities.getPreferred(label, createEntry(s.asTriple()), lang);
			}
		}
		if (label == null && r.isURIResource()) {
			label = new URIDictionaryEntry(r.getURI());
		}
		return label;
	}
}
