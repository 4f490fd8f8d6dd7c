package org.obtefen.server.dictionary;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.vocabulary.OWL;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.topbraid.core.TB;
import org.topbraid.core.io.IO;
import org.topbraid.core.io.ImportHelper;
import org.topbraid.core.model.SystemTriples;
import org.topbraid.core.registry.IFileRegistry;
import org.topbraid.core.registry.RDFModelFactory;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.javax.util.WeakRef;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;

/**
 * Creates/maintains Lucene dictionaries, caching them with weak references for performance
 */
public class LuceneDictionaryFactory {
    /*
     * Distinguishes local imports from web imports, so that only local, only web,
     * or all imports can be selected.
     */
    enum Imports {
        LOCAL(true),
        WEB(false),
        /**
         * ALL's flag is never read, because the filter in getAllImports accepts every import for
         * ALL before comparing isLocal.
         */
        ALL(true);
        
        /**
         * For LOCAL and WEB, an import passes when its "is web" test differs from this flag.
         */
        boolean isLocal;
        
        Imports(boolean isLocal){
            this.isLocal = isLocal;
        }
    }
    
    /**
     * Keyed by the base URI string. A weakly held dictionary can be collected once no caller holds
     * it.
     */
    private static ConcurrentMap<String,WeakRef<LuceneDictionary>> dictionaries = new ConcurrentHashMap<String,WeakRef<LuceneDictionary>>();
    private static ConcurrentMap<URI, WeakRef<Model>> models = new ConcurrentHashMap<URI, WeakRef<Model>>();
    
    /*
     * map from imported URI (over the entire workspace files) to all files that import it
     */
    private static Map<URI, Set<URI>> importingURIs = new ConcurrentHashMap<URI, Set<URI>>();
    
    
    public static void addDiagnostics(Map<String, Double> diagnostics){
        diagnostics.put("Dictionaries.map", new Double(dictionaries.size()));
        diagnostics.put("Dictionaries.models", new Double(models.size()));
    }
    
    /**
     * Gets a LuceneDictionary based on a base model file.
     * If there is a LuceneDictionary for that URI in the factory, it returns it.
     * Otherwise, it creates one.
     * 
     * @param baseURI URI of the base model
     * @param monitor
     * @return
     * @throws DictionaryException
     */
    public static LuceneDictionary get(URI baseURI, IProgressMonitor monitor)
            throws DictionaryException{
        // With both flags false, the private get only finds or builds the dictionary and never
        // calls createIndex.
        return get(baseURI, monitor, false, false);
    }
    
    public static LuceneDictionary get(URI baseURI, IProgressMonitor monitor, boolean forceRebuildDict)
      throws DictionaryException{
        // Always passes useTime, so createIndex receives the newest timestamp among the base file
        // and its local imports.
        return get(baseURI, monitor, forceRebuildDict, true);
    }
    
    /**
     * Falls back to a new, uncached dictionary with no model or monitor. It is enough to ask
     * whether an index exists without loading the model.
     */
    public static LuceneDictionary getIncompleteLucene(URI baseURI) {
        LuceneDictionary dic = WeakRef.get(dictionaries, baseURI.toString());
        if (dic != null) {
            return dic;
        }
        return new LuceneDictionary(null, null, baseURI);
    }
    
    /**
     * Invalidates all LuceneDictionary objects whose index folder is affected by a
     * removal inside ".TBIndices".
     * 
     * @param event
     * @throws CoreException
     */
    public static void invalidate(IResourceChangeEvent event)
            throws CoreException {
        // Only removals matter, and changed containers are descended to find them; added resources
        // are ignored.
        event.getDelta().accept(new IResourceDeltaVisitor() {
            public boolean visit(IResourceDelta delta) throws CoreException {
                IResource res = delta.getResource();
                switch (delta.getKind()) {
                    case IResourceDelta.REMOVED:
                        if ((res.getFullPath().toString().contains(
                                LuceneDictionary.INDEX_FOLDER))) {
                            // climb up to the direct child of ".TBIndices", or stop at ".TBIndices" itself
                            IContainer parent = res.getParent();
                            // Removing .../.TBIndices/abc/segments stops at .../.TBIndices/abc, so
                            // only that dictionary is invalidated. Removing .TBIndices itself
                            // stops at once and reaches every dictionary under it.
                            while ((parent != null) && (!res.getName().equals(LuceneDictionary.INDEX_FOLDER))
                                    && (!parent.getName().equals(
                                            LuceneDictionary.INDEX_FOLDER))) {
                                res = parent;
                                parent = res.getParent();
                            }
                            invalidate(res);
                        }
                        // A removed resource has nothing left to visit below it.
                        return false;
                    case IResourceDelta.CHANGED:
                        // descend into changed containers
                        return true;
                    default:
                        return false;
                }
            }
        });
    }
    
    private static LuceneDictionary get(URI baseURI, IProgressMonitor monitor, boolean forceRebuildDict, boolean useTime)
      throws DictionaryException{
        Graph baseGraph;
        Set<URI> imports;
        try{
            // Loading and import resolution run outside the lock. Any failure here is rethrown as
            // a DictionaryException with the cause attached.
            baseGraph = IO.load(baseURI, null, monitor);
            // The set also holds baseURI itself, so the base file's own timestamp counts toward
            // modTime.
            imports = getAllLocalImports(baseURI, baseGraph, monitor);
            // Runs on every call, cache hit or not, so the importer map picks up imports added
            // since the last call.
            updateImportingList(baseURI, imports);
        }catch(Exception e){
            throw new DictionaryException("we couldn't create dictionaries for " + baseURI, e);
        }
        // A base file at 100 and one local import at 250 give 250. If no URI has a workspace file,
        // the result is 0.
        long modTime = getLastModTime(imports);
        

        String key = baseURI.toString(); 
        LuceneDictionary dict;
        //we will need to synchronize the get/put on the map (because we will be
        //using weak references, and do not want something getting garbage 
        //collected before the put).
        synchronized(dictionaries){
            dict = WeakRef.get(dictionaries, key);
            if(dict == null){
                // createModel removes baseURI from imports, which is why modTime and the importer
                // map are computed first.
                Model model = getModel(baseURI, monitor, imports, baseGraph);
                dict = new LuceneDictionary(model, monitor, baseURI);
                WeakRef.put(dictionaries, key, dict);
            }
            // createIndex runs while the map lock is held, so index builds for different base URIs
            // run one at a time.
            if(useTime)
                dict.createIndex(forceRebuildDict, modTime);
            else if (forceRebuildDict)
                dict.createIndex(forceRebuildDict);
        }
        return dict;
    }

    /**
     * Records baseURI as an importer of each of its imports.
     * @param baseURI
     * @param imports
     */
    private static synchronized void updateImportingList(URI baseURI, Set<URI> imports ) {
        for(URI uri : imports) {
            // Skips the base URI, which every import set contains.
            if(!uri.equals(baseURI)) {
                Set<URI> importers = importingURIs.get(uri);
                if(importers==null) {
                    importers = new CopyOnWriteArraySet<URI>();
                    importingURIs.put(uri, importers);
                }
                importers.add(baseURI);
            }
        }
    }
    
    /*
     * Pushes the pending adds and deletes of memDict into the Lucene indices of all models
     * that import uri.
     */
    public static void updateImportingIndices(URI uri, AbstractListenerMemoryDict memDict) throws DictionaryException {
        // This class only ever adds importers. The map is emptied only by initImportingList(true).
        Set<URI> uris = importingURIs.get(uri);
        if(uris==null ) {
            return;
        }
        // The copy-on-write set is iterated as a snapshot, so importers registered during the loop
        // are not visited.
        for(URI importingUri : uris) {
            // This get builds no index. Only importers whose index exists or is being created
            // receive the changes.
            LuceneDictionary dict = LuceneDictionaryFactory.get(importingUri, null);
            if (dict.existsOrIsBeingCreated()){
                Iterator<DictionaryEntry> adds = memDict.listMatchingResources("", "");
                // In MemoryDictionary, an empty prefix and a null type admit every pending delete.
                Iterator<DictionaryEntry> deletes = memDict.listMatchingDeletes("", "",null);
                dict.update(adds, deletes);
            }
        }
    }
    
    /*
     * Walks the local workspace and computes the local imports for each model in the workspace.
     * If there is a Lucene index for that particular base, its imports are added to the importing list map.
     */
    public static void initImportingList() {
        // Keeps existing entries; initImportingList(true) rebuilds the map from scratch.
        initImportingList(false);
    }
    
    static void initImportingList(boolean clean) {
        if(clean)
            importingURIs.clear();
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        try{
            workspace.getRoot().accept(new IResourceVisitor(){
                public boolean visit(IResource resource)
                        throws CoreException {
                    if (resource instanceof IFile) {
                        Graph baseGraph;
                        IFile file = (IFile) resource;
                        IFileRegistry fileRegistry = TB.getFileRegistry();
                        if (fileRegistry.isModelFile(file)) {
                            try {
                                // Refreshed first so the registry sees the file as it is on disk.
                                // A failed refresh is logged and the file is still processed.
                                file.refreshLocal(IResource.DEPTH_INFINITE, null);
                            } catch(CoreException ex) {
                                Log.logWarning("org.topbraid.core", "Could not refresh file "+file, ex);        
                            }
                            URI baseURI = fileRegistry.getBaseURI(file);
                            if (baseURI == null) return false;

                            LuceneDictionary dict = getIncompleteLucene(baseURI);
                            if (dict.existsOrIsBeingCreated()) { // only load models that have a TBIndex
                                // A model that cannot be loaded adds nothing, and the walk carries
                                // on with the next file.
                                try{
                                    baseGraph = IO.load(baseURI, (IFile)null, (IProgressMonitor)null);
                                    Set<URI> imports = getAllLocalImports(baseURI, baseGraph, null);
                                    updateImportingList(baseURI, imports);
                                }catch(Exception e){
                                }
                                
                            }
                        }
                        // Files have no children. Containers return true so the walk descends into
                        // them.
                        return false;
                    }
                    return true;
                }});
        }catch(CoreException ex) {
            Log.logWarning("org.topbraid.core", "Failed to initialize FileRegistry - please refresh files",ex);        
        }
    }
    
    /**
     * collects all of the imports of an ontology of the given type into reachedURIs
     * @param graph
     * @param baseURI
     * @param reachedURIs
     * @param type
     * @param monitor
     */
    private static void getAllImports(Graph graph, URI baseURI, Set<URI> reachedURIs, Imports type, IProgressMonitor monitor) throws TBLException{
        //already reached; avoid infinite loop
        if(reachedURIs.contains(baseURI))
            return;
        // The start URI is always put in the result whatever the type, so each public variant
        // returns a set containing baseURI.
        reachedURIs.add(baseURI);
        
        ExtendedIterator<Triple> it = graph.find(null,OWL.imports.asNode(), null);
        while(it.hasNext()){
            Triple t = it.next();
            Node object = t.getObject();
            if(object.isURI()){
                URI uri = TBL.createURI(object.getURI());
                if(!RDFModelFactory.get().isIgnoredImport(uri)) {
                    // Mapped to the import base URI before the locality test, so cycle detection
                    // and the result use the mapped URI.
                    uri = TB.getGraphRegistry().getImportBaseURI(uri);
                    // An import counts as web when the registry has no preferred workspace file
                    // for it.
                    boolean webImport = (TB.getFileRegistry().getPreferredFile(uri)==null);
                    // For LOCAL, a web import is not followed, so local files reached only through
                    // it are left out.
                    if (type == Imports.ALL || webImport != type.isLocal) {
                        try {
                            // Loading registers the graph so that getBaseGraph below can find it.
                            IO.load(uri, null, monitor);
                        } catch (IOException e) {
                            throw new TBLException(e);
                        }
                        Graph subGraph = TB.getGraphRegistry().getBaseGraph(uri);
                        // If no base graph is registered, the URI is not recorded and its imports
                        // are not followed.
                        if(subGraph!=null)
                            getAllImports(subGraph,  uri, reachedURIs, type, monitor);
                    }
                }
            }
        }
    }

    /**
     * Map a set of URIs to their FileSystem timestamps and return the most recent.
     * @param imports
     * @return
     */
    private static long getLastModTime(Set<URI> imports) {
        // Starts at 0, which is also the result for an empty set or for URIs with no workspace
        // file.
        long rslt = 0;

        for(URI u : imports) {
            IFile ifile = TB.getFileRegistry().getPreferredFile(u);
            if(ifile == null) continue;
            long lastMod = ifile.getLocalTimeStamp();
            if(lastMod > rslt) {
                rslt = lastMod;
            }
        }
        
        return rslt;
    }

    /**
     * Invalidates all LuceneDictionary whose index is folder is in changed
     * (here changed is either ".TBIndices" or a Lucene folder in it)
     * 
     * @param changed
     */
    private static void invalidate(IResource changed){
        //Note that if GC gets here and removes the weak reference, that's fine
        //silently do nothing
        Iterator<String> it = dictionaries.keySet().iterator();
        // The key set of a ConcurrentHashMap is weakly consistent, so concurrent puts raise no
        // ConcurrentModificationException, and it.remove drops the mapping.
        while(it.hasNext()){
            String uri = it.next();
            // Entries whose dictionary was already collected come back null and stay in the map.
            LuceneDictionary dict = WeakRef.get(dictionaries, uri);
            // Matching the parent as well means that removing the index root invalidates every
            // dictionary stored under it.
            if(dict != null && dict.getIndexFolder() != null && (changed.equals(dict.getIndexFolder())
                    || changed.equals(dict.getIndexFolder().getParent()))){
                //we've found the case, so invalidate
                dict.invalidate();
                it.remove();
            }
        }
    }

    /**
     * returns all of the imports of an ontology
     * @param baseURI
     * @param baseGraph
     * @param monitor
     */
    public static Set<URI> getAllImports(URI baseURI, Graph baseGraph, IProgressMonitor monitor) throws TBLException{
        Set<URI> importedURIs = new HashSet<URI>();
        getAllImports(baseGraph, baseURI, importedURIs, Imports.ALL, monitor);
        return importedURIs;
    }
    
    static Set<URI> getAllLocalImports(URI baseURI, Graph baseGraph, IProgressMonitor monitor) throws TBLException{
        Set<URI> importedURIs = new HashSet<URI>();
        getAllImports(baseGraph, baseURI, importedURIs, Imports.LOCAL, monitor);
        return importedURIs;
    }
    
    static Set<URI> getAllWebImports(URI baseURI, Graph baseGraph, IProgressMonitor monitor) throws TBLException{
        Set<URI> importedURIs = new HashSet<URI>();
        getAllImports(baseGraph, baseURI, importedURIs, Imports.WEB, monitor);
        return importedURIs;
    }
    
    /**
     * creates in-memory dictionaries only for the Web imports of this base model
     * @return
     * @throws DictionaryException 
     */
    static List<AbstractModelDict> getWebDictionaries(URI uri) throws DictionaryException {
        List<AbstractModelDict> webDicts = new ArrayList<AbstractModelDict>();
        try{
            IProgressMonitor monitor = null;
            Graph baseGraph = IO.load(uri, null, monitor);
            Set<URI> imports = getAllWebImports(uri, baseGraph, monitor);
            imports.remove(uri); //Web imports can't be the base graph
            // Each web import gets its own model over its full import closure, local and web.
            // getModel reuses any model cached for that URI.
            for(URI webImport : imports){
                Graph baseGraphForWebImport = IO.load(webImport, null, monitor);
                Set<URI> allImports = getAllImports(webImport, baseGraphForWebImport, monitor);
                Model model = getModel(webImport, monitor, allImports, baseGraphForWebImport);
                AllInMemoryDictionary memDic = new AllInMemoryDictionary(model, webImport);
                webDicts.add(memDic);
            }
            return webDicts;
        }catch(TBLException e){
            throw new DictionaryException("there were problems loading web imports for " + uri, e);
        }catch(IOException e){
            throw new DictionaryException("there were problems loading web imports for " + uri, e);
        }
    }
    
    /**
     * Gets a union model for the imports of baseURI, reusing a cached one if present
     * @param baseURI
     * @return
     */
    public static Model getModel(URI baseURI, IProgressMonitor monitor, Set<URI> importedURIs, Graph baseGraph)
            throws DictionaryException {
        // The lock also covers the build, so two threads asking for the same URI do not build it
        // twice. On a cache hit, importedURIs and baseGraph are not used.
        synchronized (models) {
            Model model = WeakRef.get(models, baseURI);
            if (model == null) {
                return createModel(baseURI, monitor, importedURIs, baseGraph);
            }
            return model;
        }
        
    }
    
    /**
     * Creates a model that is an OntModel union of the baseModel and its imports
     * @param baseURI
     * @return
     */
    @SuppressWarnings("deprecation")
	public static Model createModel(URI baseURI, IProgressMonitor monitor, Set<URI> importedURIs, Graph baseGraph)
            throws DictionaryException{
        try{
            Model baseModel = ModelFactory.createModelForGraph(baseGraph);
            ImportHelper helper = new ImportHelper();
            // Loads the imports into the graph registry, which getBaseGraph below reads from.
            IO.loadImports(baseGraph, baseURI, new HashSet<URI>(), helper, monitor);
            // Mutates the caller's set, which no longer contains baseURI after this call.
            importedURIs.remove(baseURI);
            OntModel ontModel = RDFModelFactory.createJenaOntologyModel(baseModel);
            for(URI importedURI : importedURIs) {
                Graph graph = TB.getGraphRegistry().getBaseGraph(importedURI);
                Model importedModel = ModelFactory.createModelForGraph(graph);
                ontModel.addSubModel(importedModel);
            }
            Model systemModel = SystemTriples.getVocabularyModel();
            ontModel.addSubModel(systemModel);
            // Caches under baseURI even when called directly, replacing any model already stored.
            WeakRef.put(models, baseURI, ontModel);
            helper.dispose();
            return ontModel;
        }catch(Exception e){
            throw new DictionaryException("Unexpected error building Dictionary for " + baseURI, e);
        }
    }


    static Set<URI> getImportingList(URI uri) {
        // Returns the live importer set, or null if nothing imports uri.
        return importingURIs.get(uri);
    }
}
