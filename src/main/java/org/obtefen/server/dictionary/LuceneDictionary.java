package org.obtefen.server.dictionary;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.ontology.EnumeratedClass;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.iterator.NullIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.topbraid.core.TB;
import org.topbraid.core.model.Classes;
import org.topbraid.eclipsex.WorkspaceUtil;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.TBL;
import org.obtefen.server.session.ISessionManagerListener;
import org.obtefen.server.session.ITBLGraphSession;

/**
 * 
 * Implementation of {@link Dictionary} that creates a Lucene index in a
 * {@code .TBIndices} folder next to the file of the model
 * and uses it to enable fast look-up of RDF resources by prefixes.
 * 
 * <br/>
 * <br/><b>NOTE:</b> marker files called {@code creating} and {@code created} are kept in the index folder
 * to tell whether the index is being built or has been built.
 * 
 * 
 */
public class LuceneDictionary extends AbstractModelDict implements
		LuceneConstants {

	private static final String DICTIONARY_ERROR_LOG = "dictionary.error.log";
	
	/**
	 * Per-field analyser used for indexing and querying.
	 */
	public final static PerFieldAnalyzerWrapper ANALYZER;
	
	static {
		// Fields with no analyser of their own, such as LABEL_FIELD, use this default. The same
		// ANALYZER writes documents and parses queries, so changing a field's analyser requires
		// existing indices to be rebuilt.
		ANALYZER = new PerFieldAnalyzerWrapper(
				new KeywordLowerAnalyzer());

		ANALYZER.addAnalyzer(TYPE_FIELD, new StandardAnalyzer());
		ANALYZER.addAnalyzer(LANG_FIELD, new StandardAnalyzer());
		ANALYZER.addAnalyzer(URI_FIELD, new KeywordAnalyzer());
	}
	
	/**
	 * Extends {@link LuceneIterator} for returning properly configured {@link DictionaryEntryId} 
	 */
	class LuceneIteratorID extends LuceneIterator {
		/**
		 * Constructor for the nested class
		 * 
		 * @param hitsIterator {@link Iterator} of {@link Hit}
		 * @param prefix Prefix for matching labels
		 */
		public LuceneIteratorID(Iterator<Hit> hitsIterator, String prefix) {
			super(hitsIterator, prefix);
		}

		/**
		 * Creates and prepares a {@link DictionaryEntryId} for returning
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			if (next != null) {
				return true;
			}
			
			try {
				if (hits.hasNext()) {
					Hit hit = hits.next();
					Document doc = hit.getDocument();
					
					// Every hit yields an entry, because the prefix and duplicate checks of the
					// superclass do not apply here.
					next = new DictionaryEntryId(doc.get(ID_FIELD));
					return next != null;
				}
			} catch (IOException e) {
			}

			return false;
		}
	}
	
	/**
	 * Extends {@link Iterator} for returning {@link DictionaryEntry}
	 * for matching labels.
	 * 
	 *
	 */
	class LuceneIterator implements Iterator<DictionaryEntry> {
		/**
		 * The {@link Iterator} having all the {@link Hit} for 
		 * the results of matching
		 */
		protected final Iterator<Hit> hits;

		/**
		 * The last returned entry, for skipping consecutive duplicates.
		 */
		private DictionaryEntry previous = null;
		
		/**
		 * The current entry for retrieving
		 */
		protected DictionaryEntry next = null;
		
		/**
		 * The prefix used for looking for labels
		 */
		private final String prefix;

		/**
		 * Constructor for this nested class
		 * 
		 * @param hitsIterator {@link Iterator} of {@link Hit} 
		 * @param prefix Prefix for looking up labels 
		 */
		public LuceneIterator(Iterator<Hit> hitsIterator, String prefix) {
			this.hits = hitsIterator;
			this.prefix = prefix;
		}
		
		/**
		 * Creates and prepares a {@link DictionaryEntry} for returning.
		 * @return true as long as there's any else.
		 */
		@Override
		public boolean hasNext() {
			if (next != null) {
				return true;
			}
			
			// An IOException while reading a hit ends the iteration as if no hits were left.
			try {
				if (hits.hasNext()) {
					DictionaryEntry dictionaryEntry = null;
					String label = null;
					
					do {
						Hit hit = hits.next();
						Document doc = hit.getDocument();
						
						final String uri = doc.get(URI_FIELD);
						
						final String[] labels = doc.getValues(LABEL_FIELD);
						
						String candidate;
						
						for (int i = 0; i < labels.length; i++) {
							candidate = labels[i];
							
							/**
							 * Takes the first label of the document that
							 * starts with the prefix.
							 */
							if (null == prefix || candidate.toLowerCase().startsWith(prefix)) {
								label = candidate;
								break;
							}
						}
						
						if(label != null) {
							final  String[] typeUris = doc.getValues(TYPE_FIELD);
							dictionaryEntry = new DictionaryEntry(
									uri, 
									label, 
									typeUris == null? new HashSet<String>(): new HashSet<String>(Arrays.asList(typeUris)),
									doc.get(PROPERTY_FIELD), 
									doc.get(LANG_FIELD));
						}
						
					} while(!this.isAppropriate(label, dictionaryEntry) && hits.hasNext());
					
					// If the hits ran out without an acceptable entry, next stays null and the
					// iteration ends.
					next = this.isAppropriate(label, dictionaryEntry) ? dictionaryEntry : null;
					// Duplicates are caught only against the entry returned just before. The check
					// therefore relies on results sorted by label, which keep equal entries
					// together.
					previous = next;
					
					return next != null;
				}
			} catch (IOException e) {
			}

			return false;
		}
		
		/**
		 * Checks that this entry is unique (i.e. not
		 * previously added.)
		 * @return true if not previously added.
		 */
		protected boolean isAppropriate(String label, DictionaryEntry dictionaryEntry) {
			
			/**
			 * Exclusion of duplicates
			 */
			if (label != null) {
				// The first entry, which has no previous entry, is always accepted.
				return previous == null || !dictionaryEntry.equals(previous);
			} else {
				return false;
			}
		}

		/**
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			this.hits.remove();
		}	

		/**
		 * @see java.util.Iterator#next()
		 */
		@Override
		public DictionaryEntry next() {
			// An entry is available only after hasNext() has prepared it. Calling next() without
			// hasNext() throws NoSuchElementException even when hits remain.
			if (next != null) {
				DictionaryEntry o = next;
				next = null;
				return o;
			} else {
				throw new NoSuchElementException();
			}
		}
	}
	
	class LuceneRDFNodeIterator implements Iterator<DictionaryEntry> {
		private final Iterator<DictionaryEntry> entries; 
		
		public LuceneRDFNodeIterator(Iterator<RDFNode> nodes) {
			// The TreeSet sorts by DictionaryEntry's natural order and drops entries that compare
			// equal. All labels are looked up eagerly here.
			Set<DictionaryEntry> sortedEntries = new TreeSet<DictionaryEntry>();
			
			while (nodes.hasNext()) {
				RDFNode node = nodes.next();
				// Each member of the enumeration must be a Resource, because a literal throws
				// ClassCastException.
				sortedEntries.add(LuceneDictionary.this.findLabelFor((Resource) node, null));
			}
			
			this.entries = sortedEntries.iterator();
		}
		
		/**
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			return this.entries.hasNext();
		}

		/**
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			this.entries.remove();
		}

		/**
		 * @see java.util.Iterator#next()
		 */
		@Override
		public DictionaryEntry next() {
			return this.entries.next();
		}
	}
	
	/**
	 * Each name is both the marker file name and the text returned by status().
	 */
	enum STATUS {
		NOT_CREATED("not created"),
		CREATED("created"),
		CREATING("creating");
		
		String name;
		
		STATUS(String name) {
			this.name = name;
		}
		
		public String get() {
			return this.name;
		}
	}

	static final String INDEX_FOLDER      = ".TBIndices";
	
	private final String indexFilename;
	private final IPath indexIPath;
	
	private final IFolder luceneIndexFolder;
	
	Sort sortByLabel;
	
	/**
	 * Wraps the query in parsable format
	 * @param field
	 * @param search
	 * @param analyser
	 * @return {@link Query}
	 * @throws ParseException
	 */
	static Query getUriQuery(String field, String search, PerFieldAnalyzerWrapper analyser) throws ParseException {
		// A blank node has no URI, so it takes this path. findLabelFor then falls back to the
		// superclass lookup.
		if (search == null) {
			throw new ParseException("Uri string is null");
		}
		
		/** Escapes query syntax characters contained in the URI */
		String escapedSearch = QueryParser.escape(search);
		
		QueryParser parser = new QueryParser(field, analyser);

		return parser.parse(field + ":" + escapedSearch);
	}

	/**
	 * Constructor for this class
	 * 
	 * @param model {@link Model} of triples composing the current RDF file 
	 * @param monitor {@link IProgressMonitor} instance
	 * @param baseURI base {@link URI}
	 */
	LuceneDictionary(Model model, IProgressMonitor monitor, URI baseURI) {
		super(model, baseURI);
		IFile tbFile = TB.getFileRegistry().getPreferredFile(baseURI);
		
		if (null != tbFile) {
			final IPath namespacePath = tbFile.getParent().getLocation();
			
			/** Collects the built indices location */
			luceneIndexFolder = WorkspaceUtil.getSisterFolder(tbFile, INDEX_FOLDER).getFolder(tbFile.getName());
			// Example: a model file at <loc>/a/b/foo.ttl gives the Lucene index directory
			// <loc>/a/b/.TBIndices/foo.ttl. Markers and the error log go into luceneIndexFolder.
			this.indexIPath = namespacePath.append(INDEX_FOLDER).append(tbFile.getName());
			this.indexFilename = indexIPath.toFile().getAbsolutePath();
		} else {
			String prefix = baseURI.getHost();
			
			// Without a host, everything after the first colon is used, so "file:/tmp/a" gives
			// "/tmp/a".
			if (prefix == null) {
				prefix = baseURI.toString();
				int i = prefix.indexOf(":");
				if (i > -1) {
					prefix = prefix.substring(i + 1);
				}
			}
			
			this.indexFilename = prefix + baseURI.getPath().replaceAll("[/\n\r\t\0\f`?*\\<>|\":]", "") + INDEX_FOLDER;
			// With no folder, markers are never written. The status stays NOT_CREATED,
			// createIndex(false) always rebuilds, and update() never writes.
			this.luceneIndexFolder = null;
			this.indexIPath = null;
		}

		this.sortByLabel = new Sort(new SortField(LABEL_FIELD));
	}

	/**
	 * Creates a {@link Dictionary} for the current model at request
	 * 
	 * @param boolean force enabling <b>force creation</b> of Dict
	 * <br/>  
	 * @return boolean value that is <b>true</b> if the index was created
	 * <br/> and <b>false</b> if it already exists or is being created
	 * 
	 * @see org.obtefen.server.dictionary.AbstractModelDict#createIndex(boolean)
	 */
	@Override
	public boolean createIndex(boolean force) throws DictionaryException {
		// force rebuilds even when the markers say a build is running or done.
		if(force || !this.existsOrIsBeingCreated()) {
			return createIndex();
		} else {
			return false;
		}
	}
	
	/**
	 * Checks state of Dictionaries
	 * 
	 * @return boolean value that is true if {@link LuceneDictionary} has been created or is being created
	 */
	public boolean existsOrIsBeingCreated() {
		return !this.getStatus().equals(STATUS.NOT_CREATED);
	}
	
	public boolean existsAndCreated() {
		return this.getStatus().equals(STATUS.CREATED);
	}
	
	private STATUS getStatus() {
		// CREATING is tested first because both markers exist between setting CREATED and the
		// finally block removing CREATING, and a build still in progress must not report CREATED.
		if (this.checkStatus(STATUS.CREATING)) {
			return STATUS.CREATING;
		} else if (this.checkStatus(STATUS.CREATED)) {
			return STATUS.CREATED;
		}
		return STATUS.NOT_CREATED;
	}
	
	/**
	 * Returns the current status of dictionary.
	 * @return text for the current status of dictionary.
	 */
	public String status() {
		return this.getStatus().get();
	}
	
	/**
	 * Returns the folder of dictionary index
	 * @return {@link IFolder} holding the dictionary index
	 */
	public IFolder getIndexFolder() {
		return this.luceneIndexFolder;
	}
	
	/**
	 * Invalidates the dictionary index held by {@link IndexHelperFactory}
	 * 
	 * @see org.obtefen.server.dictionary.AbstractModelDict#invalidate()
	 */
	@Override
	public void invalidate() {
		// This drops the cached reader for this index so the next search reopens it.
		IndexHelperFactory.getInstance().invalidate(this.indexFilename);
	}
	
	/**
	 * Returns stamp of dictionary's last modification
	 */
	public long lastModified() {
		// This is the modification time of the index directory. File.lastModified() returns 0 when
		// the directory is missing, so outOfDate() is then true for any positive modTime.
		return this.indexIPath.toFile().lastModified();
	}

	/**
	 * Finds the {@link DictionaryEntry} objects whose labels start with a prefix
	 * 
	 * @param prefix prefix of the label (<code>"dct:cov"</code>)
	 * @param fromAfter
	 * <br/> 
	 * @return {@link Iterator} of {@link DictionaryEntry}
	 * 
	 * @see org.obtefen.server.dictionary.AbstractModelDict#listMatchingResources(java.lang.String, java.lang.String)
	 */
	@Override
	public Iterator<DictionaryEntry> listMatchingResources(String prefix,
			String fromAfter) {
		return listMatchingResources(prefix, fromAfter, null);
	}

	/**
	 * Finds the {@link DictionaryEntry} objects of a type whose labels start with a prefix
	 * 
	 * @param prefix prefix of the label (<code>"dct:cov"</code>)
	 * @param fromAfter
	 * @param type type of the resources, or null
	 * <br/> 
	 * @return {@link Iterator} of {@link DictionaryEntry}
	 */
	@Override
	public Iterator<DictionaryEntry> listMatchingResources(String prefix, String fromAfter, Resource type) {
		if (prefix == null) {
			prefix = "";
		}
		// Labels are compared lowercased (see LuceneIterator.hasNext and getDeleteQuery), so the
		// prefix must be lowercased too. An empty prefix matches every label.
		prefix = prefix.toLowerCase();
		
	 	try {
			// Anonymous enumerated classes are answered from the model's oneOf list, not from the
			// index, so fromAfter and the prefix play no part.
			if (type != null && type.isAnon() && (type.hasProperty(OWL.oneOf) || Classes.isEnumeratedClass(type))) {
				Resource e = Classes.getEnumeratedClass(type);
				EnumeratedClass ec = e.as(EnumeratedClass.class);
				Iterator<RDFNode> nodes = ec.getOneOf().iterator();
				/** No pagination here for enumerations. */
				return new LuceneRDFNodeIterator(nodes);
			}
			
			Query query = new ConstantScorePrefixQuery(new Term(LABEL_FIELD, prefix));
			
			// RDFS.Resource and anonymous types add no type restriction.
			if(type != null && !type.equals(RDFS.Resource) && !type.isAnon()) {
				Query typeQuery = getUriQuery(TYPE_FIELD, type.getURI(), ANALYZER);
				BooleanQuery bq = new BooleanQuery();
				bq.add(query, BooleanClause.Occur.MUST);
				bq.add(typeQuery, BooleanClause.Occur.MUST);
				query = bq;
			}
			
			return listMatchingResources(fromAfter, query, true, prefix);
			
		} catch (ParseException e) {
			Log.logError("org.obtefen.server", e.getMessage(), e);
			// This retries without the type restriction. The prefix is already lowercased, so
			// lowercasing it again is harmless.
			return listMatchingResources(prefix, fromAfter, null);
		}

	}

	/**
	 * Returns the number of documents in {@link LuceneDictionary} index
	 * @return number of documents returned by {@link IndexReader#numDocs()}.
	 */
	public int size() {
		try {
			// An unreadable index reports 0 documents.
			return IndexHelperFactory.getInstance().getIndexReader(this.indexFilename).numDocs();
		} catch (IOException e) {
			Log.logError("org.obtefen.server", e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Updates the index for the current model being viewed.
	 */
	public void update(Iterator<DictionaryEntry> adds, Iterator<DictionaryEntry> deletes)
			throws DictionaryException {
		// Without the CREATED marker, the adds and deletes are dropped without error. This is
		// always the case when there is no workspace index folder.
		if(this.existsAndCreated()) {
			IndexWriter writer;
			
			try {
				// create=false opens the existing index for appending. The full build in prepare()
				// uses true instead, which overwrites it.
				writer = new IndexWriter(indexFilename, ANALYZER, false);
				try {
					// Deletes run before adds so that one call can replace an old label with a new
					// one. The documents to delete are looked up through the cached reader, so
					// they reflect the index as of the last invalidate and not this writer.
					this.delete(deletes, writer);
					this.add(adds, writer);
					writer.flush();
				} finally {
					writer.close();
				}
				
			} catch (IOException e) {
				throw new DictionaryException(e.getMessage(), e);
			} catch (ParseException e) {
				throw new DictionaryException(e.getMessage(), e);
			}
			
			/**
			 * For updating the {@link IndexReader} to acccess the 
			 * actual state of the index.
			 */
			IndexHelperFactory.getInstance().invalidate(this.indexFilename);
		}
	}
	
	private void add(Iterator<DictionaryEntry> entries, IndexWriter writer) throws IOException {
		if(entries == null) {
			return;
		}

		while(entries.hasNext()) {
			DictionaryEntry entry = entries.next();
			String predicate = entry.getProperty();
			
			if (isLabelProperty(predicate)) {
				IndexCreator.createDocument(entry, writer);
			}
		}
	}
	
	/**
	 * Adds a {@link Triple} to the Index 
	 * 
	 * @param t {@link Triple}
	 */
	public void add(Triple t) throws DictionaryException {
	    if (t.getPredicate().isURI()) {
	        
	        Node subject = t.getSubject();
	        String predicate = t.getPredicate().getURI();
	        DictionaryEntry entry = null; 
	        /** For restricting predicates */
	        if(isLabelProperty(predicate)) {
	        	entry = createEntry(t);
	        	
	        } else if (subject.isURI() && predicate.equals(RDF.type.getURI())) {
	            Node object = t.getObject();
	            Set<String> types = inferParentTypes((Resource) model.getRDFNode(object));
	            types.add(object.getURI());
	            entry = IndexCreator.createLocalnameEntry(t, types);
	        }
	        if (entry != null) {
	        	
	        	// Each triple goes through update(), which opens and closes an IndexWriter and
	        	// drops the cached reader.
	        	this.update(this.singletonIterator(entry), null);
	        }
	    }
	}
	
	/**
	 * Transforms a {@link DictionaryEntry} into an {@link Iterator}
	 * 
	 * @param entry {@link DictionaryEntry} to convert
	 * 
	 * @return {@link Iterator}
	 */
	private Iterator<DictionaryEntry> singletonIterator(DictionaryEntry entry) {
		ArrayList<DictionaryEntry> arrayList = new ArrayList<DictionaryEntry>();
		arrayList.add(entry);
		
		return arrayList.iterator();
	}
	
	/**
	 * Generates dictionaries for current selected {@link Model}, 
	 * and sets index creation status block on or off.
	 * 
	 * @return true once the index has been created
	 */
	private boolean createIndex() throws DictionaryException {
		// This lock serializes builds only on the same instance. Other instances for the same
		// model see each other only through the marker files.
		synchronized (this) {
			long start = System.currentTimeMillis();
			
			// The CREATING marker is written before CREATED is removed, so a status check made
			// during the switch sees CREATING and never NOT_CREATED.
			setStatus(true, STATUS.CREATING.get());
			setStatus(false, STATUS.CREATED.get());
			
			try {
				createDictFolder();
				
				Log.logInfo("org.obtefen.server", "Creating dictionary at " + indexFilename);
				
				IndexCreator.create(
						model, baseURI, ANALYZER, indexFilename + ".label",
						new IndexAdapter() {
							// The writer exists only between prepare() and finish(), so
							// IndexCreator must call prepare() before any storeEntry().
							private IndexWriter writer = null;
							
							public void finish() throws IOException {
				                writer.flush();
				                writer.optimize();
								writer.close();
								writer = null;
							}
							
							public void prepare() throws IOException {
								// create=true discards any existing index in the directory.
								writer = new IndexWriter(indexFilename, ANALYZER, true);
								// This raises Lucene's default cap of 10,000 terms per field,
								// above which further tokens are dropped without notice.
								writer.setMaxFieldLength(1000000);
							}
							
							public void storeEntry(DictionaryEntry entry) throws IOException {
								IndexCreator.createDocument(entry, writer);
							}
						}
				);
				// CREATED is written only after IndexCreator.create returns. On failure only
				// CREATING is cleared, which leaves NOT_CREATED, so the next createIndex(false)
				// builds again.
				setStatus(true, STATUS.CREATED.get());
				
			} catch (IOException e) {

				throw new DictionaryException(
						"We couldn't create dictionaries for " + baseURI,
						e);
				
			} catch (ParseException e) {

				throw new DictionaryException(
						"We couldn't create dictionaries for " + baseURI,
						e);
			} finally {
				setStatus(false, STATUS.CREATING.get());
			}
			
			long end = System.currentTimeMillis();

			Log.logDebug("org.obtefen.server", "Finished index in " + (end - start));
			Log.logDebug("org.obtefen.server", "Index size ");
			
			try {
				if(this.luceneIndexFolder != null) {
					this.luceneIndexFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
			} catch (CoreException e) {
				// TODO handle exception
			}

			TBL.getSessionManager().addListener(new ISessionManagerListener() {
				@Override
				public void sessionEnding(ITBLGraphSession graphSession, String reason) {
					// When a session on this base URI ends, the cached reader is dropped.
					if (graphSession.getSelectedBaseURI().equals(LuceneDictionary.this.baseURI)) {
						LuceneDictionary.this.invalidate();
					}
				}
			});
		}
		
		return true;
	}
	
	/**
	 * Creates/removes an empty marker file in index folder as semaphore for status.
	 *           
	 * @param create true for creating the marker file, false for removing it
	 * @param status name of the marker file
	 */
	private void setStatus(boolean create, String status) {
		if (this.luceneIndexFolder == null) {
			return;
		}
		
		String path = this.luceneIndexFolder.getFile(status).getLocation().toOSString();
		File f = new File(path);
						
		if(create) {
			try {
				// The folder is created first because File.createNewFile() fails when the parent
				// directory is missing. An existing marker is left as it is.
				this.createDictFolder();
    			f.createNewFile();
			} catch (IOException e) {
				Log.logError("org.obtefen.server", "Dictionary page won't display when dictionaries have been created.", e);
    		} 
		} else {
			// Deleting a missing marker has no effect.
			f.delete();
		}
	}
	
	/**
	 * Checks status of index creation.
	 * It uses Eclipse's {@link IPath} to create a full path name and 
	 * then uses {@link File#exists()} on the resulting path.
	 * 
	 * @param status status to check
	 * 
	 * @return true if the marker file of the status exists
	 */
	private boolean checkStatus(STATUS status) {
		boolean exists = false;
		
		if (this.luceneIndexFolder != null) {
			try {
				// The refresh keeps the workspace view in sync, while the existence check itself
				// reads the disk directly through File.
				this.luceneIndexFolder.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
			
			String path = this.luceneIndexFolder.getFile(status.get()).getLocation().toOSString();
			File file = new File(path);
			
			exists = file.exists();
		}
		
		return exists;
	}
	
	/**
	 * Creates folder for storing data related to current
	 * dictionaries
	 * 
	 * @throws IOException when {@link WorkspaceUtil#mkdirs(IFolder, IProgressMonitor)}
	 * is not succesful
	 */
	private void createDictFolder() throws IOException {
		try {
			if(this.luceneIndexFolder != null && !this.luceneIndexFolder.exists()) {
				WorkspaceUtil.mkdirs(this.luceneIndexFolder, null);
			}
		} catch (CoreException e) {
			throw new IOException("Couldn't create the Lucene index.", e);
		}
	}
	
	/**
	 * Writes an error log for a corrupted index.
	 * 
	 * @param e the corruption error.
	 */
	private void corruptIndexAction(CorruptIndexException e) {
		DictionaryException dictError = new DictionaryException(
				"Current dictionary is corrupted" + baseURI, e);
		
		this.writeErrorLog(dictError);
	}
	
	private void delete(Iterator<DictionaryEntry> entries, IndexWriter writer) throws IOException, ParseException {
		if(entries == null) {
			return;
		}

		while(entries.hasNext()) {
			
			DictionaryEntry entry = entries.next();
			String predicate = entry.getProperty();
			
			List<Term> terms = new ArrayList<Term>();
			
			if (isLabelProperty(predicate)) {
				// A document is deleted only when its URI, property and label all match the entry.
				Query query = this.getDeleteQuery(entry);
				
				for(Iterator<DictionaryEntryId> iter = listMatchingResourcesForId(query); iter.hasNext();) {
					DictionaryEntryId id = iter.next();
					terms.add(new Term(ID_FIELD, id.getId()));
				}
				
				Term[] termArray = new Term[terms.size()];
				writer.deleteDocuments(terms.toArray(termArray));
			}
		}
	}
	
	/**
	 * Removes a {@link Triple} from Index:
	 * 
	 * @see {@link #delete(Triple, boolean)}
	 * 
	 * @param t
	 */
	public void delete(Triple t) throws DictionaryException {
	    
	    String predicate = t.getPredicate().getURI();
	    
	    if (t.getPredicate().isURI()) {
	    	
	        if(isLabelProperty(predicate)) {
		        this.delete(t, true);
		        
	        } else if (t.getSubject().isURI() && predicate.equals(RDF.type.getURI())) {
	            this.delete(t, false);
	        }
	    }
	}
	
	/**
	 * The Entry is built using the Triple attributes. 
	 * this.update(null, this.singletonIterator(entry)) is called.
	 * 
	 * @param t {@link Triple} for deletion.
	 * @param isLabel
	 */
	private void delete(Triple t, boolean isLabel) throws DictionaryException {
		DictionaryEntry newMatch;
		
        // The entry is built the same way add(Triple) builds it, so getDeleteQuery matches the
        // document that was added.
        if(isLabel) {
        	newMatch = this.createEntry(t);
        	
        } else {
            Node object = t.getObject();
            Set<String> types = inferParentTypes((Resource) model.getRDFNode(object));
            types.add(object.getURI());
            newMatch = IndexCreator.createLocalnameEntry(t, types);
        }
        
        this.update(null, this.singletonIterator(newMatch));
	}
	
	/**
	 * The query for retrieving the matching 
	 * {@link DictionaryEntry}
	 * 
	 * @param entry {@link DictionaryEntry}
	 * @return {@link Query}
	 * @throws ParseException
	 */
	private Query getDeleteQuery(DictionaryEntry entry) throws ParseException {
		Query uriQuery = getUriQuery(URI_FIELD, entry.getURI(), ANALYZER);
		Query predQuery = getUriQuery(PROPERTY_FIELD, entry.getProperty(), ANALYZER);
		// TermQuery is not analysed, so the label is lowercased here to match the form in which
		// labels are searched.
		Query labelQuery = new TermQuery(new Term(LABEL_FIELD, entry.getLabel().toLowerCase()));
		
		BooleanQuery bq = new BooleanQuery();
		bq.add(uriQuery, BooleanClause.Occur.MUST);
		bq.add(predQuery, BooleanClause.Occur.MUST);
		bq.add(labelQuery, BooleanClause.Occur.MUST);
		
		return bq;
	}
	
	private Iterator<DictionaryEntry> listMatchingResources(Query query) throws IOException {
		return listMatchingResources(null, query, true, null);
	}
	
	/**
	 * Creates a {@link DictionaryEntry} iterator for a query
	 * @param fromAfter
	 * @param query
	 * @param sort
	 * @param prefix
	 * @return {@link Iterator}, or null if the search failed
	 */
	private Iterator<DictionaryEntry> listMatchingResources(String fromAfter, Query query, boolean sort, String prefix) {
		
		try {
			Iterator hits = performSearch(fromAfter, query, sort, prefix);
		
			if(hits != null) {
				return new LuceneIterator(hits, prefix);
			} else {
				return new NullIterator();
			}
		} catch (IOException e) {
			Log.logWarning("org.obtefen.server", e.getMessage(), e);
			// Callers must handle null here, unlike the NullIterator returned when there are no
			// hits.
			return null;
		}
	}
	
	private Iterator<DictionaryEntryId> listMatchingResourcesForId(Query query) throws IOException {
		Iterator hits = performSearch(null, query, true, null);
		
		if(hits != null) {
			// The double cast is needed because LuceneIteratorID is declared as
			// Iterator<DictionaryEntry>. Its elements are the DictionaryEntryId instances built in
			// hasNext.
			return (Iterator<DictionaryEntryId>) (Iterator) new LuceneIteratorID(hits, "");
		} else {
			return new NullIterator();
		}
	}
	
	/**
	 * Creates a {@link DictionaryEntry} iterator 
	 * for the label of the matching {@link Query}
	 * 
	 * @param query
	 * @param sort
	 * @return Iterator of type {@link DictionaryEntry}
	 * @throws IOException
	 */
	private Iterator<DictionaryEntryId> listMatchingResourcesForQuery(Query query, boolean sort) throws IOException {
		Iterator hits = performSearch(null, query, sort, null);
		
		if(hits != null) {
			return (Iterator<DictionaryEntryId>) (Iterator) new LuceneIterator(hits, "");
		} else {
			return new NullIterator();
		}
	}
	
	/**
	 * Checks if the current index was modified before the RDF model 
	 * @param modTime milliseconds time of model modification 
	 * @return true if the modification date is older 
	 */
	private boolean outOfDate(long modTime) {
		// indexIPath is null when the model has no workspace file, and lastModified() would then
		// fail. Such an index is never reported out of date.
		return indexIPath != null && this.lastModified() < modTime;
	}
	
	private Iterator performSearch(String fromAfter, Query query, boolean sort, String prefix) throws IOException {
		/**
		 * For managing the reading of a Lucene index
		 */
		IndexReader reader = IndexHelperFactory.getInstance().getIndexReader(indexFilename);
		Searcher searcher = IndexHelperFactory.getInstance().getIndexSearcher(reader);

		// This is a JVM-wide static setting that lifts the default limit of 1024 clauses for every
		// BooleanQuery, not only for this index.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		
		/**
		 * Returns {@link Hits}
		 */
		Hits hits = sort ? searcher.search(query, this.sortByLabel) : searcher.search(query);
		
		return hits.iterator();
	}
	
	/**
	 * Creates the index if forced, or if it is older than the model.
	 * 
	 * @param forceRebuildDict
	 * @param modTime milliseconds time of model modification
	 */
	void createIndex(boolean forceRebuildDict, long modTime) throws DictionaryException {
		createIndex(forceRebuildDict || outOfDate(modTime));
	}
	
	/**
	 * Looks for matching terms.
	 * 
	 * @param r
	 * @param preferred language
	 * 
	 * @see {@link AbstractModelDict#findLabelFor(Resource, String)}
	 */
	DictionaryEntry findLabelFor(Resource r, String lang) {
		
		DictionaryEntry label = null;
		
		try {
			Query query = getUriQuery(URI_FIELD, r.getURI(), ANALYZER);
			
			// iter is null when the search failed with an IOException.
			for (Iterator<DictionaryEntry> iter = listMatchingResources(query); iter != null && iter.hasNext();) {
				DictionaryEntry entry = iter.next();
				label = getPreferred(label, entry, lang);
			}

		} catch (ParseException e) {
			
		} catch (IOException e) {
			Log.logWarning("org.obtefen.server", e.getMessage(), e);
		} finally {
			if(label == null) {
				label = super.findLabelFor(r, lang);
			}
		}
		return label;
	}
	
	/**
	 * Returns the path to {@link Dictionary} index.
	 * @return String containing path
	 */
	String getIndexPath() {
		// This is the parent of the index directory, for example <loc>/a/b/.TBIndices.
		return indexIPath.removeLastSegments(1).toFile().getAbsolutePath();
	}
	
	/**
	 * This error log will be read by {@link LuceneDictionary#readErrorLog()}.
	 *
	 * @param error {@link DictionaryException} to be written
	 * @return boolean
	 */
	public boolean writeErrorLog(DictionaryException error) {
		Log.logError("org.obtefen.server", "Could not create dictionary for baseURI " + baseURI + error.getMessage(), error);
		try {
			String osString = getErroFileFullPath();
			// FileWriter replaces any earlier log, and only the message is stored, not the stack
			// trace.
			BufferedWriter out = new BufferedWriter(new FileWriter(osString));
			out.write(error.getMessage());
			out.close();
		} catch (IOException e) {
			Log.logError("org.obtefen.server", "Could not create error log for the dictionary " + baseURI + error.getMessage() + ". " + e.getMessage(), e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Deletes the "dictionary.error.log" file if it exists.
	 * 
	 * @return boolean
	 */
	public boolean deleteErrorFile() {
		IFile ifile = this.luceneIndexFolder.getFile(DICTIONARY_ERROR_LOG);
		
		// A missing log counts as success.
		if(ifile.exists()) {
			
			try {
				ifile.delete(false, null);
			} catch (CoreException e) {
				return false;
			}
			
		}
		
		return true;
	}
	
	/**
	 * Get the error log full path to use it to write or read.
	 * @return String containing the full path
	 * @throws IOException
	 */
	private String getErroFileFullPath() throws IOException {
		this.createDictFolder();
		IFile ifile = this.luceneIndexFolder.getFile(DICTIONARY_ERROR_LOG);
		return ifile.getLocation().toOSString();
	}
	
	/**
	 * Reads the error log written by {@link LuceneDictionary#writeErrorLog(DictionaryException)}.
	 *  
	 * @return Text with error log, or null if the index folder doesn't exist.
	 * 
	 */
	public String readErrorLog() {
		
		if (!this.luceneIndexFolder.exists()) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		try {
			// When the folder exists but no log was written, FileReader throws and the empty
			// string is returned.
			BufferedReader in = new BufferedReader(new FileReader(getErroFileFullPath()));
			String line;
			// Line breaks are dropped, so a multi-line message comes back joined into one line.
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
		} catch (IOException e) {
		}
		
		return sb.toString();
	}
}
