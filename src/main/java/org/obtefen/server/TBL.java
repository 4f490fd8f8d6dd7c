package org.obtefen.server;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.topbraid.core.TB;
import org.topbraid.core.session.ISession;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.dictionary.IndexHelperFactory;
import org.obtefen.server.dictionary.LuceneDictionaryFactory;
import org.obtefen.server.servlet.RequestAsRequestPart;
import org.obtefen.server.session.AbstractSessionManager;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.session.TBLSessionProvider;
import org.obtefen.server.session.Thread2Sessions;
import org.obtefen.server.session.UserInfo;
import org.obtefen.server.session.UserManager;

public class TBL {
	public static final String LOG_TBL_SERVLET = "LogTBLServlet";

	private static AbstractSessionManager sessionManager;

	private static	ITBLProject theProject;

	private static Map<Thread,String> currentlyRunningActions;

	private static UserManager userManager;

	public static final boolean tblPermission = false;

	private static Thread2Sessions thread2Sessions;

	static RequestListenerHelper reqHelper;

	public static boolean SHOW_HIDDEN_FILES = false;

	static {
		// Static blocks run in textual order, so TB.getNature() is called before the action map,
		// user manager, session mapping and request helper are created.
		TB.getNature();
	}

	static {
		// Iterating this map (as in getCurrentActions and getRunningStackTraces) must hold its
		// lock, because the synchronized wrapper only locks single calls.
		currentlyRunningActions = Collections
		.synchronizedMap(new HashMap<Thread, String>());
		userManager = new UserManager();
		thread2Sessions = new Thread2Sessions();
		reqHelper = new RequestListenerHelper();
	}

	public static void addAction(String newAction) {
		// Keyed by thread, so each thread holds at most one action and a second call replaces the
		// first until removeAction runs on that thread.
		currentlyRunningActions.put(Thread.currentThread(), newAction);
	}

	public static void addDiagnostics(Map<String,Double> diagnostics) {
		TB.addDiagnostics(diagnostics);
		// setSessionManager must have been called first, since sessionManager starts out null.
		sessionManager.addDiagnostics(diagnostics);
		LuceneDictionaryFactory.addDiagnostics(diagnostics);
	}

	public static void addRequestListener(IRequestListener l) {
		reqHelper.addRequestListener(l);
	}

	/**
	 * Try to close all the sessions and then cleanUserData
	 * @return true if successful, false otherwise
	 * @throws TBLException if there was an error while clearing up the data
	 */
	public static boolean cleanUserData() throws TBLException {
		// Index helpers are closed and every session is ended before the project's user data is
		// cleaned up.
		IndexHelperFactory.closeAll();
		for (ITBLGraphSession s : TBL.getSessionManager().getSessions())
			TBL.getSessionManager().endSession(s, "all sessions were reset by TopBraid Live Administrator");
		return getTheProject().cleanupUserData();
	}

	/**
	 * Close sessions of a user and then cleanUserData
	 * @param userName
	 * @return true if successful, false otherwise
	 * @throws TBLException
	 */
	public static boolean cleanUserData(String userName) throws TBLException {
		for (ITBLGraphSession s : TBL.getSessionManager().getSessions()) {
			// Only sessions whose user name equals userName exactly are ended; a null userName
			// matches none.
			if (s.getUserName().equals(userName)) TBL.getSessionManager().endSession(s, "your session was reset by TopBraid Live Administrator");
		}
		return getTheProject().cleanupUserData(userName);
	}

	/**
	 * Returns the URL used to make the specified request
	 * @param request Request to get the URL from
	 */
	public static String getRequestURL(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":"
		+ request.getServerPort() + request.getRequestURI();
	}

	/**
	 * Creates a java.net.URI corresponding to {@code uri}
	 * @param uri String corresponding to a valid URI
	 * @return
	 * @throws TBLException
	 */
	public static URI createURI(String uri) throws TBLException {
		try {
			return new URI(uri);
		}
		catch (URISyntaxException e) {
			throw new TBLException(uri + "is not a valid URI format", e);
		}
	}

	/**
	 * Returns a URI built of the given elements
	 * @param scheme Scheme of the URI
	 * @param ssp Scheme-specific part, the part after the scheme until the fragment
	 * @param fragment Fragment of the URI,
	 * @return
	 * @throws TBLException
	 */
	public static URI createURI(String scheme, String ssp, String fragment) throws TBLException {
		try {
			// This constructor quotes characters that are illegal in ssp and fragment instead of
			// rejecting them, and a null fragment is left out.
			return new URI(scheme, ssp, fragment);
		}
		catch (URISyntaxException e) {
			throw new TBLException(scheme + " " + ssp + " " + fragment
					+ "don't form a valid URI", e);
		}
	}

	public static List<String> getCurrentActions() {
		// Copied under the lock so the caller gets a snapshot it can iterate without locking.
		List<String> result = new ArrayList<String>();
		synchronized (currentlyRunningActions) {
			for (String s : currentlyRunningActions.values())
				result.add(s);
			return result;
		}
	}

	public static File getDynamicProjectFile(String directory, String filename)
	throws IOException {
		// Dynamic project files always use the base "dynamic".
		return getTheProject().getFileReference("dynamic",
				directory, filename);
	}

	/**
	 * Returns a file reference that is inside the project defined by {@code base}
	 * @param base base uri of the project
	 * @param directory The directory containing the file. It should be a slash separated list of Strings
	 * @param filename The simple file name of the file
	 * @return the File reference
	 * @throws IOException If there is an error while using the file system
	 */
	public static File getProjectFile(String base, String directory, String filename) throws IOException {
		return getTheProject().getFileReference(base, directory, filename);
	}


	/**
	 * Retrieve the user workspace projects
	 * @return its projects
	 */
	public static IProject[] getProjects() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		return root.getProjects();
	}

	public static List<String> getRunningStackTraces() {
		List<String> result = new ArrayList<String>();
		// The lock keeps threads from being added or removed while building the list; the stack of
		// each thread is still read while it keeps running.
		synchronized (currentlyRunningActions) {
			for (Thread t : currentlyRunningActions.keySet()) {
				// Each entry is the action text followed by one "file#line | method" line per
				// stack frame.
				String s = " Action : " + currentlyRunningActions.get(t) +
				" traces ";
				StackTraceElement[] traces = t.getStackTrace();
				for (StackTraceElement ste : traces) {
					s += ste.getFileName() + "#" + ste.getLineNumber() + " | "
					+ ste.getMethodName() + "\n";
				}
				result.add(s);
			}
			return result;
		}
	}

	public static Resource getServer() {
		return getTheProject().getServer();
	}

	public static ITBLGraphSession getServerGraph() {
		return getTheProject().getServerGraph();
	}

	public static ITBLGraphSession getSession() {
		ISession session = TB.getSession();
		// Also null when the current TB session is not a graph session.
		if (session instanceof ITBLGraphSession)
			return (ITBLGraphSession) session;
		return null;
	}

	public static AbstractSessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * Returns the {@code Thread2Sessions} which makes the association with the current thread and the current session (should be a single one)
	 * @return
	 */
	public static Thread2Sessions getThread2Sessions() {
		return thread2Sessions;
	}

	public static ITBLProject getTheProject() {
		// Created lazily once; the second null check inside the class lock stops two threads from
		// both creating a project.
		if (theProject == null) {
			synchronized (TBL.class) {
				if (theProject == null)
					theProject = new TBLProject();
			}
		}
		return theProject;
	}

	public static UserInfo getUserInfo(HttpServletRequest request)
	throws Exception {
		return getUserInfo(new RequestAsRequestPart(request));
	}

	public static UserInfo getUserInfo(IParameterProvider parameterProvider) {
		return userManager.find(parameterProvider);
	}

	public static boolean isLogging() {
		// Read from the environment on each call; only the exact value "true" turns logging on.
		return "true".equals(System.getenv(LOG_TBL_SERVLET));
	}

	public static void log(String message) {
		Log.logDebug("org.obtefen.server", message);
	}

	/**
	 * Creates an empty graph file for {@code baseURI} in the {@code directory}.
	 * @param directory Directory containing the file
	 * @param baseURI The base uri of the graph
	 *@throws TBLException If the file can't be created
	 */
	public static void makeEmptyGraphFile(String directory, String baseURI) throws TBLException  {
		getTheProject().makeEmptyGraphFile(directory, baseURI);
	}

	/**
	 * Creates a graph file {@code name} in the {@code project} with all the content of {@code model}.
	 *
	 * @param project Project where the file will be created
	 * @param uri The uri of the file that is registered in the graph
	 * @param model Model to use for the file content
	 * @param name The filename to create
	 * @param overWrite whether an existing graph file with the same name {@code name} may be overwritten
	 *@throws TBLException If {@code name} or {@code uri} is null or empty, or the file can't be created
	 *@throws IOException If there is an error while using the file system
	 */
	public static void makeNamedGraphFile(IProject project, String uri, Model model, String name, boolean overWrite) throws TBLException, IOException  {
		// An empty string is rejected the same as null, for both name and uri.
		if (name == null || name.equals(""))
			throw new TBLException("Graph Name is null");
		if (uri == null || uri.equals(""))
			throw new TBLException("Graph uri is null");
		getTheProject().makeGraphFile(project, uri, model, name, overWrite);
	}

	/**
	 * Creates a new graph with all the content of {@code model}.
	 * @param directory Directory where the graph will be created
	 * @param uri The uri of the file that is registered in the graph
	 * @param model Model to use for the file content
	 * @throws Exception if the graph can't be created
	 */
	public static void makeNewGraphFile(String directory, String uri, Model model) throws Exception {
		// No file name is given and an existing file is never overwritten.
		getTheProject().makeGraphFile(directory, uri, model, null, false);
	}

	public static void receivedRequest(ServletRequest request) {
		// Requests that are not HTTP requests are ignored, here and in endReceivedRequest.
		if (request instanceof HttpServletRequest)
			reqHelper.receivedRequest((HttpServletRequest) request);
	}

	public static void endReceivedRequest(ServletRequest request) {
		if (request instanceof HttpServletRequest)
			reqHelper.endReceivedRequest((HttpServletRequest) request);
	}

	/**
	 * Associates the current session to the current thread
	 * @param session
	 */
	public static void registerSession(ITBLGraphSession session) {
		// The mapping is per thread, so unregisterSession must run on the same thread to remove
		// it.
		TBL.getThread2Sessions().begin(session);
	}

	public static void removeAction() {
		currentlyRunningActions.remove(Thread.currentThread());
	}

	public static void removeRequestListener(IRequestListener l) {
		reqHelper.removeRequestListener(l);
	}

	public static void setSessionManager(AbstractSessionManager sessionManager) {
		TBL.sessionManager = sessionManager;
	}

	/**
	 * Remove the association between the current session and the current thread (if existing)
	 */
	public static void unregisterSession() {
		TBL.getThread2Sessions().end();
	}

	/**
	 * Resets the serverURL configuration value to http://localhost:8083
	 * when the current server URL differs from it.
	 */
	public static void checkServerURLTBCME() {
		if (!TBLSessionProvider.serverURL.equals("http://localhost:8083")) {
			new GraphModification2(ConfigurationParameters.config()) {
				@Override
				protected void execute(Model model) {
					Resource cfg = ConfigurationParameters.configuration;
					Property property = ConfigurationParameters.property("serverURL");
					// Every existing serverURL value is removed before adding, so the
					// configuration ends with the single localhost value.
					StmtIterator it = model.listStatements(cfg, property, (RDFNode) null);
					while (it.hasNext()) {
						// The iterator must be advanced with next() before remove() can be called.
						it.next();
						it.remove();
					}
					model.add(cfg, property, "http://localhost:8083");
				}
			};
		}
	}

	public static final String TEMP_SM_SESSION = "http://TempSMSession-";
}
