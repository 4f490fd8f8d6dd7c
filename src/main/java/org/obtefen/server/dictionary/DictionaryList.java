package org.obtefen.server.dictionary;

import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.graph.impl.GraphBase;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.topbraid.core.graph.BufferingGraph;
import org.obtefen.server.TBL;
import org.obtefen.server.session.ITBLGraphSession;

/**
 * The dictionaries of the sessions of one client: a {@link GraphDictionary} per base URI,
 * and the languages the client prefers for labels.
 */
public class DictionaryList {

	private final Map<URI, GraphDictionary> dictionaries = new ConcurrentHashMap<URI, GraphDictionary>();

	/**
	 * Comma-separated languages, most preferred first; "" for none.
	 */
	private volatile String language = "";

	/**
	 * @param baseURI the base URI of a session's graph
	 * @param forceBuildIndex rebuild the indices of the dictionary
	 * @return the dictionary of the graph, or null if none was created
	 */
	public GraphDictionary get(URI baseURI, boolean forceBuildIndex) {
		GraphDictionary gd = dictionaries.get(baseURI);
		if (gd != null && forceBuildIndex) {
			gd.createIndex(true);
		}
		return gd;
	}

	/**
	 * @return the first dictionary of the given class in the dictionary of the base URI, or null
	 */
	public <T extends AbstractModelDict> T getDictionaryByClass(URI baseURI, Class<T> dictClass) {
		GraphDictionary gd = dictionaries.get(baseURI);
		if (gd != null) {
			for (Iterator<AbstractModelDict> it = gd.getSubDictionaries(); it.hasNext();) {
				AbstractModelDict d = it.next();
				if (dictClass.isInstance(d)) {
					return dictClass.cast(d);
				}
			}
		}
		return null;
	}

	/**
	 * Creates the dictionary of the session's graph: an in-memory dictionary of its changes,
	 * the Lucene index of the graph and its local imports (built if missing), and in-memory
	 * dictionaries of its Web imports.
	 * 
	 * @throws DictionaryException if the Lucene index or Web imports could not be loaded; its
	 * recovered object is the session, which keeps the in-memory dictionary
	 */
	public void createLuceneDict(ITBLGraphSession session) throws DictionaryException {
		URI uri = session.getSelectedBaseURI();
		final Graph base = session.getSelectedBaseModel().getGraph();
		// the uncommitted additions (a commit replaces the graph that holds them)
		Graph added = base instanceof BufferingGraph ? new GraphBase() {
			@Override
			protected ExtendedIterator<Triple> graphBaseFind(TripleMatch m) {
				return ((BufferingGraph) base).getAddingGraph().find(m);
			}
		} : Factory.createDefaultGraph();
		GraphDictionary gd = new GraphDictionary();
		gd.add(new MemoryDictionary(session.getModel(), ModelFactory.createModelForGraph(added), uri));
		try {
			gd.add(LuceneDictionaryFactory.get(uri, null));
			gd.addAll(LuceneDictionaryFactory.getWebDictionaries(uri));
			gd.createIndex(false);
		} catch (DictionaryException e) {
			e.setRecoveredObject(session);
			throw e;
		} finally {
			dictionaries.put(uri, gd);
		}
	}

	/**
	 * Creates the dictionary of an application session: all labels of its model in memory,
	 * then the dictionaries of the data graph.
	 */
	public void createAllInMemoryDict(ITBLGraphSession appSession, URI dataBaseURI) {
		URI uri = appSession.getSelectedBaseURI();
		put(uri, new AllInMemoryDictionary(appSession.getModel(), uri), dataBaseURI);
	}

	/**
	 * Creates the dictionary of a temporary SPARQLMotion session: labels from its model,
	 * then the dictionaries of the lead session's graph.
	 */
	public void createSMDict(ITBLGraphSession smSession, URI leadBaseURI) {
		URI uri = smSession.getSelectedBaseURI();
		put(uri, new SMDictionary(smSession.getModel(), uri), leadBaseURI);
	}

	private void put(URI uri, AbstractModelDict dict, URI relatedURI) {
		GraphDictionary gd = new GraphDictionary();
		gd.add(dict);
		GraphDictionary related = dictionaries.get(relatedURI);
		if (related != null) {
			gd.addAll(related.subDictionaries);
		}
		dictionaries.put(uri, gd);
	}

	/**
	 * Adds the dictionary of another graph to the dictionary of the base URI.
	 */
	public void append(URI baseURI, AbstractModelDict dict) {
		dictionaries.get(baseURI).add(dict);
	}

	/**
	 * Drops the dictionaries added for other sessions of the client: the Lucene dictionaries of
	 * other graphs appended to the base URI's dictionary, and those of temporary SPARQLMotion sessions.
	 */
	public void removeTempDicts(URI baseURI) {
		GraphDictionary gd = dictionaries.get(baseURI);
		if (gd != null) {
			for (Iterator<AbstractModelDict> it = gd.getSubDictionaries(); it.hasNext();) {
				AbstractModelDict d = it.next();
				if (d instanceof LuceneDictionary && !d.baseURI.equals(baseURI)) {
					it.remove();
				}
			}
		}
		for (Iterator<URI> it = dictionaries.keySet().iterator(); it.hasNext();) {
			if (it.next().toString().startsWith(TBL.TEMP_SM_SESSION)) {
				it.remove();
			}
		}
	}

	/**
	 * @param language comma-separated languages, most preferred first, or ""
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @return the subjects whose labels changed since the last call
	 */
	public Set<Node> getDirtyNodes() {
		Set<Node> nodes = new HashSet<Node>();
		for (GraphDictionary gd : dictionaries.values()) {
			for (Iterator<AbstractModelDict> it = gd.getSubDictionaries(); it.hasNext();) {
				AbstractModelDict d = it.next();
				if (d instanceof AbstractListenerMemoryDict) {
					for (Iterator<Node> dirty = ((AbstractListenerMemoryDict) d).dirty.iterator(); dirty.hasNext();) {
						nodes.add(dirty.next());
						dirty.remove();
					}
				}
			}
		}
		return nodes;
	}

	/**
	 * @return the label of the node in the current session's graph, in the preferred language;
	 * the lexical form of a literal
	 */
	public String findLabelFor(RDFNode node) {
		if (node.isLiteral()) {
			return ((Literal) node).getLexicalForm();
		}
		ITBLGraphSession session = TBL.getSession();
		GraphDictionary gd = session == null ? null : dictionaries.get(session.getSelectedBaseURI());
		if (gd == null) {
			gd = new GraphDictionary();
		}
		return gd.findLabelFor((Resource) node, language).getLabel();
	}
}
