package org.obtefen.server;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.vocabulary.OWL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Version;
import org.topbraid.core.TB;
import org.topbraid.core.TBPlugin;
import org.topbraid.core.io.IO;
import org.topbraid.core.util.TBWorkspaceUtil;
import org.topbraid.eclipsex.WorkspaceUtil;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.javax.util.GetInputStream;
import org.topbraid.jenax.model.JenaUtil;
import org.obtefen.ensemble.EnsembleActivator;
import org.obtefen.server.dictionary.LuceneDictionaryFactory;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.session.UserInfo;

/**
 * This class controls the TopBraid-Live project.  It is responsible for unpacking the 
 * project from the zip file, and check for updated versions of the project when a new
 * instance of TB Live is booted
 */
public class TBLProject implements ITBLProject {


    static { // make sure the TB nature is installed
        TB.getNature();
    }

    /**
     * Cleans up the data of the project <i>projectName</i> and deletes the project.
     * @param projectName the name of the project to delete
     * @return whether it deleted the proper stuff.
     * @throws CoreException
     */
    public static boolean deleteProject(String projectName)
                    throws CoreException {
        if (projectName == null) {
            return false;
        }
        IProgressMonitor progress = null;
        IProject project = WorkspaceUtil.getProject(projectName);
        // Cleanup runs before the delete, because it needs the file registry's base URIs for files
        // still on disk.
        boolean cleanupDone = TBL.getTheProject().cleanupProjectData(project);
        project.delete(true, // delete content
                        true, // force, even if there's unsaved info
                        progress); // progress monitor;
        return cleanupDone;
    }

    /**
     * Return the IFile <i>filename</i> in the folder <i>subdir</i>.  The context or root directory is 
     * within the dynamic/ directory.
     * 
     * @param subdir folder path from the dynamic/ plugin directory.
     * @param filename name of the file within that folder.
     * @return the desired IFile.
     */
    public static IFile getDynamicProjectIFile(String subdir, String filename) {
        IFolder path = getDynamicProjectIFolder(subdir);
        if (path == null) {
            return null;
        }
        return path.getFile(filename);
    }

    /**
     * Return the IFolder specified in <i>path</i>.  The context or root directory is 
     * within the dynamic/ directory.
     * 
     * @param path file path from the dynamic/ plugin directory.
     * @return the desired IFolder.
     */
    public static IFolder getDynamicProjectIFolder(String path) {
        // TBL.getTheProject() must be a TBLProject, or the cast throws. The returned handle may
        // name a folder that does not exist.
        TBLProject tblProject = (TBLProject) TBL.getTheProject();
        IProject tbl = tblProject.tbl;
        IFolder dynamic = tbl.getFolder("dynamic");
        return dynamic.getFolder(path);
    }


    /**
     * Returns the IProject which corresponds to the IProject with the specified name in the workspace root.
     */
    public static IProject getProject(String name) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        return root.getProject(name);
    }

    /**
     * Return the dynamic/components directory of the server project
     * @return the File which is the directory
     */
    public static File getSWFDir() {
        return WorkspaceUtil.getJavaFile(
        ((TBLProject) TBL.getTheProject()).tbl.getFolder("dynamic/components"));
    }


    /**
     * Relative to the dynamic folder, matching the "temp-graphs" cleaned in cleanupUserData.
     */
    public static String getTempDir() {
        return "temp-graphs";
    }
    /**
     * Return true if <i>file<i> is in the temporary directory, that is, if it is a temp file 
     */
    public static boolean isTempFile(IFile file) {
        // Only direct children of dynamic/temp-graphs count. Files in its subfolders do not.
        IFolder folder = getDynamicProjectIFolder(getTempDir());
        return file.getParent().equals(folder);
    }

    private static final String ZIP = "org/obtefen/ensemble/data/server.obtefen.org.zip";

    private static final String SERVER_BASE_URI = "http://server.obtefen.org/dynamic/server";

    private static final String SERVER_ONTOLOGY = "server.obtefen.org";

    private final IProject tbl;      

    /**
     * A wrapper class which controls the TopBraid Live project and its resources.
     * The constructor unpacks the project from the zip file if required.
     */
    public TBLProject() {
        try {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot root = workspace.getRoot();
            
            // Unzip the server TB Live project if the JAR is new or if it isn't yet present.
            tbl = root.getProject(SERVER_ONTOLOGY);
            // The existing project must be open before needUnzip, which reads its version file and
            // loads its server graph.
            if (tblReallyExisits()) {
                tbl.open(null);
            }
            
            if (needUnzip()) {
                Log.logInfo(TBLServerPlugin.PLUGIN_ID, "Unzipping " + SERVER_ONTOLOGY + ".");
                WorkspaceUtil.unzipProject(new GetInputStream() {
                    public InputStream open() throws IOException {
                        return zipInputStream();
                    }
                }, true, false);
                if (TB.hasNature(8)) {
                    Log.logInfo(TBLServerPlugin.PLUGIN_ID, "Unzipping TopBraid project");
                    TBWorkspaceUtil.unzipTopBraid();
                }
                // setVersion runs after the unzip, so the freshly unpacked server graph carries
                // owl:versionInfo. A later start then keeps the project.
                setVersion();
                // Session, config-copy and temp graphs in an unpacked project belong to the old
                // state, so they are wiped.
                cleanupUserData();
            }
            
            ConfigurationParameters.initialize();

            // Every post-change workspace event invalidates the affected Lucene dictionaries.
            // Failures there are ignored so the listener never throws.
            workspace.addResourceChangeListener(new IResourceChangeListener() {
                public void resourceChanged(IResourceChangeEvent event) {
                    try {
                        LuceneDictionaryFactory.invalidate(event);
                    } catch (CoreException ex) { }
                }
            }, IResourceChangeEvent.POST_CHANGE);
            
        } catch (Exception t) {
            Log.logError(TBLServerPlugin.PLUGIN_ID, "TopBraid Live failed during startup.", t);
            throw new RuntimeException(t);
        }
        
    }

    @Override
    public boolean cleanupProjectData(IProject project) {
        return cleanFolder(project);
    }
    
    @Override
    public boolean cleanupUserData() throws TBLException {
        IFolder dyna = tbl.getFolder("dynamic");
        boolean userDone = cleanFolder(dyna.getFolder("user-sessions"));
        // config-copies is cleared only by the full cleanup, not per user or URI. All three
        // folders are cleaned even if an earlier one fails.
        boolean copiesDone = cleanFolder(dyna.getFolder("config-copies"));
        boolean smDone = cleanFolder(dyna.getFolder("temp-graphs"));
        return userDone && copiesDone && smDone;
    }
    
    
    @Override
    public boolean cleanupUserData(String userName) throws TBLException {
        IFolder dyna = tbl.getFolder("dynamic");
        boolean userDone = cleanFolderForUser(dyna.getFolder("user-sessions"), userName);
        boolean smDone = cleanFolderForUser(dyna.getFolder("temp-graphs"), userName);
        return userDone && smDone;
    }
    @Override
    public boolean cleanupURIData(URI uri) throws TBLException {
        IFolder dyna = tbl.getFolder("dynamic");
        boolean userDone = cleanFolderForURI(dyna.getFolder("user-sessions"), uri);
        boolean smDone = cleanFolderForURI(dyna.getFolder("temp-graphs"), uri);
        return userDone && smDone;
    }

    @Override
    public File getFileReference(String rootDir, String directory, String filename)
                                                                                   throws IOException {
        IFolder folder = null;
        File dir = null;
        // With both parts given, rootDir/directory is used. With both null, the project-root file
        // is returned without being created. With one given, only that one is used.
        if (rootDir != null && directory != null) {
            folder = tbl.getFolder(rootDir).getFolder(directory);
        } else if (rootDir == null && directory == null) {
            return WorkspaceUtil.getJavaFile(tbl.getFile(filename));
        } else {
            folder = tbl.getFolder(rootDir == null ? directory : rootDir);
        }
        dir = WorkspaceUtil.getJavaFile(folder);
        File toReturn = null;
        // A null filename returns the directory without creating it. Otherwise the directory and
        // an empty file are created if absent.
        if (filename == null) {
            toReturn = dir;
        } else {
            dir.mkdirs();
            toReturn = new File(dir.getAbsolutePath() + File.separator + filename);
            toReturn.createNewFile();
        }
        // This is expensive.
        try {
            // The whole project is refreshed so the workspace sees files created through java.io.
            tbl.refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (CoreException ce) {
            ce.printStackTrace();
            Log.logError("null", "Broken refresh of workspace", ce);
        }
        return toReturn;
    }
    
    @Override
    public Resource getServer() {
        return AbstractTBLSession.getModel(getServerGraph()).getResource(
            SERVER_BASE_URI);
    }

    @Override
    public ITBLGraphSession getServerGraph() {
        return getServerSideGraph(SERVER_BASE_URI);
    }

    @Override
    public ITBLGraphSession getServerSideGraph(String uri) {
        return TBL.getSessionManager()
                .createServerSideSession(URI.create(uri));
    }

    @Override
    public void makeEmptyGraphFile(String directory, String baseURI)
                                                                    throws TBLException {
        makeGraphFile(directory, baseURI, ModelFactory.createDefaultModel(),
            null, false);
    }

    /** create a file with the specified content, and refresh the workspace to make the file known. */
    public void makeGraphFile(IFolder folder, String baseURI,
                              Model content, String fileName,
                              boolean mayOverWrite) throws TBLException {
        try {
            File dir = WorkspaceUtil.getJavaFile(folder);
            dir.mkdirs();
            File fileForGraph;
            // Without a name, a unique TBL*.n3 file is created. A given name gets ".n3" appended
            // and may replace an existing file only when mayOverWrite is set.
            if (fileName == null) {
                fileForGraph = File.createTempFile("TBL", ".n3", dir);
            } else {
                fileForGraph = new File(dir, fileName + ".n3");
                if (!mayOverWrite && fileForGraph.exists()) {
                    throw new FileExistsException(fileName);
                }
            }
            fileForGraph.createNewFile();
            IFile iFileForGraph = folder.getFile(fileForGraph.getName());
            // The content is written as Turtle, which N3 parsers also read, so the .n3 extension
            // still works.
            IO.write(iFileForGraph, content, "TURTLE", baseURI);
            // register the new file with the FileRegistry and refresh it in the workspace
            TB.getFileRegistry().refresh(iFileForGraph);
            iFileForGraph.refreshLocal(IResource.DEPTH_ZERO, null);
            // The file registry must resolve baseURI to exactly this file. If it prefers any other
            // file, the graph write counts as failed.
            if (!iFileForGraph.equals(TB.getFileRegistry().getPreferredFile(
                    new URI(baseURI)))) {
                throw new RuntimeException("Failure makeGraphFile " + baseURI + " (" + fileForGraph.getAbsolutePath() + ")");
            } else {
                Log.logDebug(TBLServerPlugin.PLUGIN_ID, "Preferred file for " + baseURI 
                    + " is " + fileForGraph.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new TBLIOException(
                "there was a problem while creating the files for file "
                + fileName, e);
        } catch (CoreException e) {
            throw new TBLException(
                    "there was a problem while refreshing the file in the workspace: "
                            + fileName, e);
        } catch (URISyntaxException e) {
            throw new TBLException(baseURI + "is not a valid URI format", e);
        }
    }

    /**
     * Creates a new file with the given Model content in the user-applications folder of the project
     * and registers it with the workspace.
     * @param project the project to write the file into
     * @param baseURIString the target resource URI String
     * @param model the Model content
     * @param fileName the File name (without file extension) of the new file
     * @param force whether an existing file may be overwritten
     * @throws TBLException
     */
    @Override
    public void makeGraphFile(IProject project,
                              String baseURIString,
                              Model model,
                              String fileName,
                              boolean force) throws TBLException {
        // Graph files for a project always go into its user-applications folder.
        IFolder folder = project.getFolder("user-applications");
        makeGraphFile(folder, baseURIString, model, fileName, force);
    }


   @Override
   public void makeGraphFile(String baseURIString,
                              Model model,
                              String fileName,
                              boolean force)
                              throws TBLException {
       // the URI used for this file does have a magicVersionTag attached.
       // that tag should be stripped. first, get that uri:
       URI oldAppUri = TBL.getSession().getSelectedBaseURI();
       // now, strip the magic out of it.
       UserInfo userInfo = new UserInfo(TBL.getSession().getUserName());
       URI newAppUri = userInfo.unmagicBaseURI(oldAppUri);
       // now, get the preferred file for this new URI, and determine the project
       // this corresponds to.
       IFile newAppFile = TB.getFileRegistry().getPreferredFile(newAppUri);
       IProject project = newAppFile.getProject();
       makeGraphFile(project, baseURIString, model, fileName, force);
       
   }
   
    @Override
    public void makeGraphFile(String directory, String baseURI,
                              Model content, String fileName,
                              boolean mayOverWrite)
                                                             throws TBLException {
        IFolder dyna = tbl.getFolder("dynamic");
        IFolder folder = dyna.getFolder(directory);
        makeGraphFile(folder, baseURI, content, fileName, mayOverWrite);

    }    
    
    /**
     * Overloads are chosen statically: an IFolder argument goes to the IFolder version further
     * down, which also deletes the folder, while an IProject lands here. Files are cleaned
     * recursively, but no folder is deleted, and the result is always true.
     */
    private boolean cleanFolder(IContainer userSessionFolder) {
        if ( ! userSessionFolder.isAccessible()) {
            return true;
        }
        try {
            for (IResource resource : userSessionFolder.members()) {
                if (resource instanceof IFile) {
                    cleanupResourceData(resource, null, false);
                } else {            
                    if (resource instanceof IContainer) {
                        cleanFolder((IContainer) resource);
                    } 
                }
    
            }
            return true;
        } catch (CoreException e) {
            // file system is broken. delete your workspace and start over
        }
        return true;
    }

    private void cleanupResourceData(IResource resource, Object dataToCompare,
            boolean matches) throws CoreException {
        
        // Only files with a registered base URI are touched. The order ends sessions and
        // unregisters the graph before the file is deleted, so no open session still refers to it.
        IFile file = (IFile) resource;
        URI base = TB.getFileRegistry().getBaseURI(file);
        if (base != null) {
            // A null comparison value means "clean everything". Otherwise the caller's match
            // decision applies.
            if (matches || dataToCompare == null) {
                TBL.getSessionManager().cleanViewsOfFile(file);
                TB.getGraphRegistry().unregister(base);
                TBL.getSessionManager().endSessionsForBase(base,
                        "corresponding files were deleted.");
                TB.getFileRegistry().unregister(file);
                IProgressMonitor progress = null;
                file.delete(false, // force. If true and resource is out of sync, it works anyways
                    progress);
            }
        }
    }

    /**
     * With no user name every registered file is cleaned, and then the folder itself is deleted.
     * cleanupUserData() passes IFolder handles, so it ends up here.
     */
    private boolean cleanFolder(IFolder userSessionFolder) throws TBLException {
        return cleanFolderForUser(userSessionFolder, null);
    }

    private boolean cleanFolderForURI(IFolder userSessionFolder,
            URI uri) throws TBLException {
        if ( ! userSessionFolder.isAccessible()) {
            return true;
        }
        try {
            // A null uri matches every registered file. The folder itself is never deleted here.
            boolean matches = true;
            for (IResource resource : userSessionFolder.members()) {
                if (resource instanceof IFile) {
                    IFile file = (IFile) resource;
                    URI base = TB.getFileRegistry().getBaseURI(file);
                    if (base != null && uri != null) {
                        matches = false;
                        try {
                        // URIs that MagicURI rejects as malformed count as non-matching and are
                        // kept. Any other TBLException propagates.
                        MagicURI mURI = new MagicURI(base);
                        if ( mURI.getBaseURI().equals(uri)) {
                            matches = true;
                        }
                        } catch ( TBLException e ) {
                            if ( ! (e.getCause() instanceof URISyntaxException) ) {
                                throw e;
                            }
                        }
                    }
                    cleanupResourceData(resource, uri, matches);
                }
            }
            return true;
        } catch (CoreException e) {
            // file system is broken. delete your workspace and start over
        }
        return true;
    }

    private boolean cleanFolderForUser(IFolder userSessionFolder,
            String userName) throws TBLException {
        if ( ! userSessionFolder.isAccessible()) {
            return true;
        }
        try {
            boolean matches = true;
            for (IResource resource : userSessionFolder.members()) {
                if (resource instanceof IFile) {
                    IFile file = (IFile) resource;
                    URI base = TB.getFileRegistry().getBaseURI(file);
                    if (base != null && userName != null) {
                        matches = false;
                        try {
                            // A file is cleaned only when the user name encoded in its base URI
                            // equals userName.
                            MagicURI mURI = new MagicURI(base);
                            String sessionFileUser = mURI.getUserName();
                            if (sessionFileUser.equals(userName)) {
                                matches = true;
                            }
                        } catch ( TBLException e ) {
                            if ( ! (e.getCause() instanceof URISyntaxException) ) {
                                throw e;
                            }
                        }
                    }
                    cleanupResourceData(resource, userName, matches);
                }
            }
        } catch (CoreException e) {
            // file system is broken. delete your workspace and start over
        }
        // A per-user cleanup keeps the folder, because other users' files may remain in it.
        if (userName != null) {
            return true;
        }
        return tryVeryHardToDelete(userSessionFolder);
    }

    private long getTimestampZipTime() throws IOException {
        final ZipInputStream zip = new ZipInputStream(zipInputStream());
        try {
            while (true) {
                ZipEntry entry = zip.getNextEntry();
                if ("timestamp".equals(entry.getName())) {
                    return entry.getTime();
                } else {
                    zip.closeEntry();
                }
            }
        } finally {
            zip.close();
        }
    }

    private boolean needUnzip() throws Exception {
        
        boolean needUnzip = true;
        
        if (tblReallyExisits()) {
            Version current = TBPlugin.getDefault().getBundle().getVersion();
            IFile versionFile = tbl.getFile("version");

            if ( ! versionFile.exists() ) {
                return true;  
            }
            Version existing = getExistingVersion(versionFile);              
            
            if (existing == null) {
                Log.logDebug(TBLServerPlugin.PLUGIN_ID, "Version information of server project in existing workspace could not be obtained.");
                return true;
            }

            Log.logDebug(TBLServerPlugin.PLUGIN_ID, "Version compare: " + current.compareTo(existing) +
                                                    " Current Version: " + current.toString() +
                                                    "  Existing Version: " + existing.toString());


            // A bundle newer than the recorded version always forces a fresh unzip. An equal or
            // older one falls through to the server graph check.
            if ( current.compareTo(existing) > 0 ) {
                return true;
            }
            
            // The existing project is kept if the server graph can be loaded and carries version info.
            try {
                URI serverBaseURI = new URI(SERVER_BASE_URI);
                Graph adminGraph = IO.load(serverBaseURI);
                if (adminGraph != null) {
                    Model adminModel = ModelFactory.createModelForGraph(adminGraph);
                    // fails with a JenaException if the server graph has no version info
                    adminModel.getResource(
                            SERVER_BASE_URI).getRequiredProperty(OWL.versionInfo)
                            .getLiteral().getLexicalForm();
                    needUnzip = false;
                }
                // Only reached when IO.load returned null. The registry entry is dropped so the
                // unzipped server graph is loaded fresh.
                if (needUnzip) {
                    TB.getGraphRegistry().unregister(serverBaseURI);
                }
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Internal error", e);
            } catch (JenaException e) {
                Log.logWarning(TBLServerPlugin.PLUGIN_ID, "No version information found in server status graph.", null);
            }

        }
        return needUnzip;
    }

    private Version getExistingVersion(IFile versionFile) {
        
        BufferedReader versionReader = null;
        String versionLine = null;
        Version existingVersion = null;
        Version emptyVersion = new Version(0,0,0);
        boolean versionNotFound = true;
        
        try {
            versionReader = new BufferedReader(new FileReader(WorkspaceUtil.getJavaFile(versionFile)));
        } catch (FileNotFoundException e) {
            Log.logDebug(TBLServerPlugin.PLUGIN_ID, "Version information is absent."); 
            return existingVersion;
        }
        
        // Lines that fail to parse, or that parse to 0.0.0, are skipped, and the first other
        // version wins. At end of file the last parsed value is returned, or null if none parsed.
        while (versionNotFound) {
            try {
                versionLine = versionReader.readLine();
                
                if (versionLine != null) {
                    existingVersion = Version.parseVersion(versionLine);
                    if ( emptyVersion.compareTo(existingVersion) == 0 ) {
                        continue;
                    }
                    versionNotFound = false;
                    versionReader.close();
                } else {
                    versionNotFound = false;
                    versionReader.close();
                }
            } catch (IllegalArgumentException ex) {
                continue;
            } catch (IOException ex2) {
                break;
            }
        }
        return existingVersion;
    }
    
    private void setVersion() throws Exception {

        new GraphModification2(URI.create(SERVER_BASE_URI)) {
            @Override
            protected void execute(Model adminModel) {
                // fixed to SERVER_BASE_URI -> can not use regular conventions
                Resource adminGraphName = adminModel.getResource(SERVER_BASE_URI);
                // Earlier versionInfo values are removed first, so the server resource carries
                // only the current version.
                JenaUtil.removeAll(adminModel, adminGraphName,
                        OWL.versionInfo, null);
                adminGraphName.addProperty(OWL.versionInfo, TB.getTBVersion());
            }
        };

    }

    private boolean tblReallyExisits() {
        return WorkspaceUtil.reallyExists(tbl);
    }

    private boolean tryVeryHardToDelete(IFolder userSessionFolder) {
        if ( ! userSessionFolder.exists() ) {
            return true;
        }
        try {
            userSessionFolder.delete(true, false, null);
            return true;
        } catch (CoreException ex) {
            return false;
        }
    }

    private InputStream zipInputStream() {
        // The zip is resolved through the ensemble bundle's class loader. getResourceAsStream
        // yields null if it is absent.
        return EnsembleActivator.class.getClassLoader()
                .getResourceAsStream(ZIP);
    }

}
