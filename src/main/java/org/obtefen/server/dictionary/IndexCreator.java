/*
 * Builds a dictionary of RDF resources in two passes. First, every literal value of rdfs:label and
 * its sub-properties is written to a temporary Lucene index at tempLabelPath. Then each rdf:type
 * statement with a URI subject looks up that subject's labels in the temporary index and hands one
 * entry per label, plus one local-name entry, to the IndexAdapter. Each entry's type set is the
 * stated class together with its ancestors from an rdfs:subClassOf tree, which is built once per
 * base URI and cached in a static map. create runs the steps in the required order.
 */
package org.obtefen.server.dictionary;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Searcher;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.sparql.SPARQLFactory;
import org.topbraid.spin.system.ARQFactory;
import org.obtefen.server.util.TreeNode;

class IndexCreator implements LuceneConstants {

	/**
	 * Class node in the subclass tree. Children sit in a TreeSet ordered by URI through compareTo,
	 * while parents are kept separately so that ancestors can be collected upward.
	 */
	static class MySortedTreeNode extends TreeNode<MySortedTreeNode> implements Comparable<MySortedTreeNode> {

		private Set<MySortedTreeNode> parents = new HashSet<MySortedTreeNode>();

		MySortedTreeNode(String uri, Set<MySortedTreeNode> children) {
			super(uri, children);
		}

		/**
		 * Records the back link as well, so a child added this way can climb to this node in
		 * getParents.
		 */
		public void addChild(MySortedTreeNode node) {
			super.addChild(node);
			node.parents.add(this);
		}

		public Set<String> getParents() {
			return getParents(new HashSet<String>());
		}

		/**
		 * Depth-first walk that collects ancestor URIs into rslt. For example, with A subClassOf B
		 * and B subClassOf C, A.getParents() yields {B, C}. The node's own URI appears only when a
		 * cycle leads back to it.
		 */
		private Set<String> getParents(Set<String> rslt) {
			for (MySortedTreeNode parent : parents) {
				if (rslt.add(parent.getURI())) { // a class already reached is not climbed again (cycles)
					parent.getParents(rslt);
				}
			}
			return rslt;
		}

		/**
		 * Orders nodes by URI string, so a TreeSet treats two nodes with the same URI as one
		 * child.
		 */
		public int compareTo(MySortedTreeNode other) {
			return this.getURI().compareTo(other.getURI());
		}
	}


	private IndexCreator(Model model, PerFieldAnalyzerWrapper analyzer, String tempLabelPath, IndexAdapter adapter) {
		this.model = model;
		this.analyzer = analyzer;
		this.tempLabelPath = tempLabelPath;
		this.adapter = adapter;
	}
	
	
	
	/**
	 * The order matters: typeIndexing reads the temporary label index that indexByLabel writes,
	 * and delete removes that index only after the adapter has finished. When a hierarchy is
	 * already cached for baseUri, that cached tree is reused rather than rebuilt from this model.
	 */
	static void create(Model model, URI baseUri, PerFieldAnalyzerWrapper analyzer, String tempLabelPath, IndexAdapter adapter) throws ParseException, IOException {
		IndexCreator indexCreator = new IndexCreator(model, analyzer, tempLabelPath, adapter);
		indexCreator.getAdapter().prepare();  // required
		indexCreator.indexByLabel();		  // step 1
		Map<String,MySortedTreeNode> subClassesMap = createSubClassHierarchy(model, baseUri); 
		indexCreator.typeIndexing(subClassesMap);  // step 2
		indexCreator.getAdapter().finish();
		indexCreator.delete();
	}

	/**
	 * A class that no subClassOf statement mentions gets just owl:Thing and rdfs:Resource. For a
	 * known class, climbing normally ends at owl:Thing and rdfs:Resource, because
	 * createSubClassHierarchy hangs parentless nodes there.
	 */
	public static Set<String> inferParentTypes(Resource resource, Map<String,MySortedTreeNode> subClassHierarchy) {
		 MySortedTreeNode node = subClassHierarchy.get(resource.getURI());
		 Set<String> rslt;
		 if (node == null) {
			 rslt = new HashSet<String>(2);
			 rslt.add (OWL.Thing.getURI());
			 rslt.add(RDFS.Resource.getURI());
		 } else {
			 rslt = node.getParents();
		 }
		 return rslt;
	}
	
	/**
	 * Writes one Lucene document per entry. URI, label, language and property are stored so
	 * typeIndexing can read them back from hits, while types are indexed but not stored. ID_FIELD
	 * comes from the static counter and is untokenized, so each value stays a single term.
	 */
	static void createDocument(DictionaryEntry entry, IndexWriter writer) throws CorruptIndexException, IOException {
		Document doc = new Document();
		doc.add(new Field(URI_FIELD, entry.getURI(), Field.Store.YES, Field.Index.TOKENIZED));
		Iterator<String> typeIterator = entry.getTypeIterator();
		while (typeIterator.hasNext()) {
			String type = typeIterator.next();
			doc.add(new Field(TYPE_FIELD, type, Field.Store.NO, Field.Index.TOKENIZED));
		}
		doc.add(new Field(LABEL_FIELD, entry.getLabel(), Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field(LANG_FIELD, entry.getLanguage(), Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field(PROPERTY_FIELD, entry.getProperty(), Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field(ID_FIELD, String.valueOf(id.getAndIncrement()), Field.Store.YES, Field.Index.UN_TOKENIZED));
		writer.addDocument(doc);
	}
	
	/**
	 * Builds a local-name entry with property "localname" and a null language. The subject goes
	 * through getUriOrBlankNodeId, so a blank subject still yields an identifier.
	 */
	static DictionaryEntry createLocalnameEntry(Triple t, Set<String> typesURIs) {
		String localName = getLocalName(t);
		String uri = AbstractListenerMemoryDict.getUriOrBlankNodeId(t.getSubject());
		return new DictionaryEntry(uri, localName, typesURIs, "localname", null);
	}
	
	/**
	 * Takes the local name of the subject, or of the object when the subject is blank.
	 */
	private static String getLocalName(Triple triple) {
		Node resource = triple.getSubject();
		if (resource.isBlank()) resource = triple.getObject();
		return AbstractModelDict.getRealLocalName(resource.getURI());
	}
	
	/**
	 * Caches built hierarchies by base URI. The first tree built for a base URI is returned on
	 * every later call with that URI, whatever model is passed.
	 */
	static Map<URI, Map<String, MySortedTreeNode>> baseUri2subClassHierachy = new HashMap<URI, Map<String, MySortedTreeNode>>();
	
	static Map<String,MySortedTreeNode> createSubClassHierarchy(Model model, URI baseUri) {
		Map<String,MySortedTreeNode> hierarchy = baseUri2subClassHierachy.get(baseUri);
		if (hierarchy!=null)
			return hierarchy;
		long start = System.currentTimeMillis();
		
        // Scans every subClassOf statement. Blank-node objects and owl:Restriction are skipped, so
        // anonymous class expressions never enter the tree.
        StmtIterator it = model.listStatements(null, RDFS.subClassOf, (RDFNode)null);
        Map<String,MySortedTreeNode> allNodes = new HashMap<String,MySortedTreeNode>();
        while (it.hasNext()) {
        	Statement s = it.nextStatement();
        	RDFNode object = s.getObject();
        	String subjectUri = s.getSubject().getURI();
    		if (object.isResource() && !object.asNode().isBlank()) {
    			if (((Resource)object).getURI().equals(OWL.Restriction.getURI())) continue;
    				String objectUri = ((Resource)object).getURI();
    				MySortedTreeNode current = null;
    				// A blank subject has a null URI: its named superclass still gets a node, but
    				// no child is attached to it.
    				if (subjectUri != null) {
    					if (subjectUri.equals(objectUri)) continue;  // ignore direct cycles: [x subClassOf x]
    					current = allNodes.get(subjectUri);
    					if (current==null) {
    						current = createSortedNode(subjectUri);
    						allNodes.put(subjectUri, current);
    					}
    				}
    				MySortedTreeNode parent = allNodes.get(objectUri);
    				if (parent == null) {
    					parent = createSortedNode(objectUri);
    					allNodes.put(objectUri, parent);
    				}
    				if (subjectUri != null) {
    					parent.addChild(current);
    				}
    		}
        }
        // subclasses should never get inferred without a parent.
        MySortedTreeNode rdfResource = allNodes.get(RDFS.Resource.getURI());
        // Creates both root nodes even when the model never mentions them, because the linking
        // below needs them.
        if (rdfResource == null) {
        	rdfResource = createSortedNode(RDFS.Resource.getURI());
        	allNodes.put(RDFS.Resource.getURI(), rdfResource);
        }
        MySortedTreeNode owlThing = allNodes.get(OWL.Thing.getURI());
        if (owlThing == null) {
        	owlThing = createSortedNode(OWL.Thing.getURI());
        	allNodes.put(OWL.Thing.getURI(), owlThing);
        }
        // Places owl:Thing under rdfs:Resource, so climbing from any node hung under owl:Thing
        // also reaches rdfs:Resource.
        rdfResource.addChild(owlThing);
        owlThing.parents.add(rdfResource);
        // Attaches every node that still has no parent, other than rdfs:Resource, under owl:Thing.
        // For example, with only A subClassOf B, B gets owl:Thing as its parent, and A's ancestors
        // become {B, owl:Thing, rdfs:Resource}. owl:Thing already has a parent, so it is not
        // attached to itself.
        for (Iterator<MySortedTreeNode> iterator = allNodes.values().iterator(); iterator.hasNext();) {
			MySortedTreeNode node = iterator.next();
			if (node.parents.size() == 0 && !node.getURI().equals(RDFS.Resource.getURI())) {
				node.parents.add(owlThing);
				owlThing.addChild(node);
			}
		}
        
        // The cached map includes the root nodes added above.
        baseUri2subClassHierachy.put(baseUri, allNodes);
        long end = System.currentTimeMillis();
        Log.logSpecific("org.obtefen.server", "Lucene", "createSubClassMap finished in " + (end - start));
        return allNodes;
    }
	
	/**
	 * Children go into a TreeSet, so they are ordered by URI through compareTo.
	 */
	private static MySortedTreeNode createSortedNode(String uri) {
		return new MySortedTreeNode(uri, new TreeSet<MySortedTreeNode>());
	}
	
	/**
	 * Always true, so typeIndexing adds a local-name entry for every typed URI subject it accepts.
	 */
	private final boolean indexLocalname = true;
    private final String tempLabelPath;
    private final Model model;
    private final PerFieldAnalyzerWrapper analyzer;
    private final IndexAdapter adapter;
    /**
     * Counts the entries passed to the adapter in typeIndexing.
     */
    private int counter=0;
    /**
     * Shared by all instances and never reset, so ID values keep growing across create calls
     * within one process.
     */
    private static AtomicLong id = new AtomicLong(0);
    
    
	IndexAdapter getAdapter() {
		return adapter;
	}

	int getCounter() {
		return counter;
	}

	/**
	 * Closes the cached reader and searcher for the temporary index through the factory before
	 * deleting its files. It deletes only the files directly inside the directory, then the
	 * directory itself.
	 */
	private void delete () {
    	// delete the index from labels
    	IndexHelperFactory.getInstance().invalidate(tempLabelPath);
    	File labelDir = new File(tempLabelPath);
    	File[] listing = labelDir.listFiles();
    	for (File file : listing) {
			file.delete();
		}
    	labelDir.delete();
    	
    }

    
	
    /**
     * Saves the labels and URIs relevant to all properties that are sub-properties of rdfs:label. 
     * There is no restriction on the type at this point.
     */
    private void indexByLabel() throws IOException {
        // The property path subPropertyOf* also matches rdfs:label itself (zero steps), besides
        // its direct and indirect sub-properties.
        String queryString =
            "PREFIX rdfs: <" + RDFS.getURI() + "> " +
            "SELECT ?p WHERE { ?p rdfs:subPropertyOf* rdfs:label}";
        Query query = ARQFactory.get().createQuery(model, queryString);
        QueryExecution qexec = SPARQLFactory.createQueryExecution(query, model);
        ResultSet rs = qexec.execSelect();
        // The final true makes Lucene create a new index, replacing any index already at
        // tempLabelPath.
        IndexWriter writer = new IndexWriter(tempLabelPath, analyzer, true);
	    writer.setMaxFieldLength(1000000); // otherwise won't contain the whole doc
    	while (rs.hasNext()) {
    		QuerySolution s = rs.nextSolution();
    		String labelProperty = s.get("p").asNode().getURI();
            StmtIterator it = model.listStatements(null, ResourceFactory.createProperty(labelProperty), (RDFNode)null);
            for (int i=0; it.hasNext(); i++) {
            	if ((i % 1000) == 0) Log.logDebug("org.obtefen.server", "Building rdfs:label index "+i);
            	Statement stmt = it.nextStatement();
            	RDFNode objectLabel = stmt.getObject();
            	Resource subjectNode = stmt.getSubject();
            	// Only literal values of named subjects are indexed, since typeIndexing looks
            	// labels up by URI.
            	if (objectLabel.isLiteral() && !subjectNode.asNode().isBlank()) {
            		Literal label = (Literal)objectLabel;
            		String uri = subjectNode.getURI();
            		// Types are left null here; the type pass builds them.
            		DictionaryEntry entry = new DictionaryEntry(uri, label.getLexicalForm(), null, labelProperty, label.getLanguage());
            		createDocument(entry, writer);
            	}        			
            }
        }
        // The writer must be closed before typeIndexing opens a reader on the same path, so that
        // the reader sees the written documents.
        writer.flush();
        writer.optimize();
        writer.close();
        qexec.close();
    }

    
    /**
     * Handles each rdf:type statement whose subject is a URI and whose class is named and not
     * owl:Restriction. It builds the type set, then emits one entry per label hit plus one
     * local-name entry. A subject typed with two classes is handled once per statement, so its
     * labels are emitted twice with different type sets.
     */
    protected void typeIndexing(Map<String,MySortedTreeNode> subClassHierarchy) throws ParseException, IOException {
    	StmtIterator it = model.listStatements(null, RDF.type, (RDFNode)null);
        for (int i=0; it.hasNext(); i++) {
        	if ((i % 1000) == 0) Log.logDebug("org.obtefen.server", "Indexing by type "+i);
            Statement s = it.nextStatement();
            RDFNode object = s.getObject();
            if (!object.isLiteral() && object.isResource() && !object.asNode().isBlank()) {
            	Resource objectResource = (Resource)object;
            	if (objectResource.getURI().equals(OWL.Restriction.getURI())) continue;
            	String subjectType = objectResource.getURI();
        		Resource subject = s.getSubject();
        		if (subject.isURIResource()) {
        			String uri = subject.getURI();
            		Set<String> typesURIs = new HashSet<String>();
            		typesURIs.add(subjectType);
            		Set<String> superTypes = inferParentTypes(objectResource, subClassHierarchy);
            		if (superTypes != null)
	            		for (String superType : superTypes) {
	            			typesURIs.add(superType);
	            		}
			    	// get my labels
        			org.apache.lucene.search.Query query = LuceneDictionary.getUriQuery(URI_FIELD, subject.getURI(), analyzer); 
			    	// The reader and searcher come from the shared factory cache, so they are
			    	// opened once per path and reused for every statement until delete invalidates
			    	// them.
			    	IndexReader reader = IndexHelperFactory.getInstance().getIndexReader(tempLabelPath);
					Searcher searcher = IndexHelperFactory.getInstance().getIndexSearcher(reader);
					Hits hits = searcher.search(query); 
					Iterator<Hit> iterator = hits.iterator();
					while (iterator.hasNext()) {
						Hit hit = iterator.next();
						Document doc = hit.getDocument();
						String label = doc.get(LABEL_FIELD);
						String lang = doc.get(LANG_FIELD);
						DictionaryEntry entry = new DictionaryEntry(uri, label, typesURIs, doc.get(PROPERTY_FIELD), lang);
						
						// The label, language and property here are the stored fields written by
						// createDocument.
						getAdapter().storeEntry(entry );
						counter++;
					}
					if (indexLocalname) {
						// index the localname as an entry with null language and the "localname" property
						DictionaryEntry entry = createLocalnameEntry(s.asTriple(), typesURIs);
						getAdapter().storeEntry(entry);
						counter++;
					}
        		}
            } 
        }
	}
}
