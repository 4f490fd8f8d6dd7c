/*
 * Saves a client application session's selected base model as a named-graph file in a workspace
 * project, then reloads that file under the new base URI to rewrite its base URI and record the
 * graphs it works with. Steps run in a fixed order: parameter checks, project check, overwrite
 * check against the file registry, garbage collection, file write, permission update, reload, edit
 * and commit. Missing parameters throw, while project, base URI and file conflicts are reported as
 * cause, message and success="false" attributes on the result element, and the method returns
 * before anything further is written.
 */
package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.topbraid.core.TB;
import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.core.io.IO;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.eclipsex.WorkspaceUtil;
import org.topbraid.eclipsex.monitors.DebuggingProgressMonitor;
import org.obtefen.server.FileExistsException;
import org.obtefen.server.MagicURI;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.AbstractSessionlessDOMHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.servlet.BadRequestException;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.session.internal.GarbageCollector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Saves the current in-memory graph to a file
 *
 */
public class SaveApplicationHandler extends AbstractSessionlessDOMHandler {
	
	private static final String ensembleApplicationURI = "http://server.obtefen.org/2008/ensemble#Application";
	private static final String worksWithURI = "http://server.obtefen.org/2008/live#worksWith";

	@Override
	public void handle(IParameterProvider pp, Document doc) throws TBLException {
		Element res = XMLHandlerUtil.createResultElement(doc,"applicationSaved");
		
		String appSessionId = pp.getParameter("clientSessionId");
		String newAppName = pp.getParameter("newAppName");
		String newBaseURI = pp.getParameter("newAppURI");
		String projName = pp.getParameter("projectName");
		// The "force" parameter decides whether an existing graph with the same base URI may be
		// replaced.
		boolean overWrite = getBooleanParameter(pp, "force");
		// All four parameters are checked before any workspace or registry change, so a bad
		// request leaves everything untouched.
		if (appSessionId == null || newAppName == null || newBaseURI == null || projName == null) 
			throw new BadRequestException("at least one required parameter was not specified");
			
		// An inaccessible project is a client-visible failure in the result element, not an
		// exception.
		if (! WorkspaceUtil.getProject(projName).isAccessible()) {
			// project deleted or otherwise invalid
			res.setAttribute("cause", "badProject");
			res.setAttribute("success", "false");
			res.setAttribute("message", "Cannot save to project '" + projName + "'. Please try a different one.");
			return;
		}
		// should we overwrite?
		URI uri = TBL.createURI(newBaseURI);
		// A registered file for this URI means a graph with the new base URI already exists.
		IFile preferredFile = TB.getFileRegistry().getPreferredFile(uri);
		if (preferredFile != null) {
			String pathString = preferredFile.getFullPath().toPortableString();
			// Refused when force is off, and also when the existing file sits under the system
			// applications path even with force on; for example force=true with
			// "/server.obtefen.org/dynamic/applications/x" still yields cause baseURIExists and
			// the system-application message.
			if (! overWrite || pathString != null && pathString.startsWith("/server.obtefen.org/dynamic/applications/")) {
				res.setAttribute("cause", "baseURIExists");
				res.setAttribute("success", "false");
				if (pathString != null && pathString.startsWith("/server.obtefen.org/dynamic/applications/")) {
					res.setAttribute("message", "System application may not be overwritten, please change base URI");
				} else {
					res.setAttribute("message", "Please change base URI, or check overwrite box.");
				}
				return;   // when we return in this method, we have a custom element added to res (error)
			} else if (overWrite) {
				// unload existing graph
				TB.getGraphRegistry().unregister(uri);
				TB.getFileRegistry().unregister(preferredFile);
				// clean-up existing URI data
				ITBLGraphSession appSession = TBL.getSessionManager().getSession(appSessionId);
				// Cleanup uses the app URI taken from the session's currently selected base URI,
				// not from the new URI.
				MagicURI magicURI = new MagicURI(appSession.getSelectedBaseURI());
				TBL.getTheProject().cleanupURIData(magicURI.getAppURI());
			}
		}
		
		// The session is fetched again here because the one in the overwrite branch is scoped to
		// that block.
		ITBLGraphSession appSession = TBL.getSessionManager().getSession(appSessionId);
		GarbageCollector garbageCollector = new GarbageCollector();
		// Collection runs before the write, so the saved file reflects the model after collection.
		garbageCollector.collect(appSession.getSelectedBaseModel(), newBaseURI);
			
		IProject proj = WorkspaceUtil.getProject(projName);         // get where user wants to save
		// A false result means writeModelToFile has already put the failure attributes on res.
		if (! writeModelToFile(proj, appSession.getSelectedBaseModel(), newAppName, newBaseURI, overWrite, res))
			return;   // when we return in this method, we have a custom element added to res (error)
		
		TB.getPersonality().updatePermissions(proj);
		
		// load the saved file from the new base URI
		BufferingGraph userAppGraph = null;
		// The monitor may be null, so the task name is only set when one exists.
		IProgressMonitor monitor = DebuggingProgressMonitor.create();
		if (monitor != null) {
			monitor.setTaskName("Loading " + newBaseURI);
		}

		try {
			// Reloads the file just written, by its new base URI, so that the edits below apply to
			// the saved graph; any load failure is wrapped in TBLException.
			userAppGraph = BufferingGraph.createBufferingGraph(IO.load(TBL.createURI(newBaseURI), null, monitor));
		} catch (Exception e) {
			throw new TBLException(e);
		}
		Model userAppModel = ModelFactory.createModelForGraph(userAppGraph);
		// Imports whose URI contains "?type=configCopy" are dropped while the base URI is changed;
		// every other import is kept.
		BaseURIHelper baseURIHelper = new BaseURIHelper() {
			@Override
			protected boolean keepImport(String importURI) {
				return !importURI.contains("?type=configCopy");
			}
		};
		baseURIHelper.changeBaseURI(userAppModel, newBaseURI);
		// specify required import
		String requiredGraphs[] = collectRequiredGraphs(pp);
	
		specifyRequiredImport(userAppModel, newBaseURI, newAppName,	requiredGraphs);

		// The base URI change and the worksWith edits are persisted together by this commit.
		userAppGraph.commit();

		res.setAttribute("success", "true");
	}

	/**
	 * Reads requiredImport0, requiredImport1, and so on, stopping at the first missing index; with
	 * requiredImport0 and requiredImport2 but no requiredImport1, only requiredImport0 is
	 * returned.
	 */
	private String[] collectRequiredGraphs(IParameterProvider pp) {
		List<String> allRequired = new ArrayList<String>();
		int i = 0;
		String required;
		do { 
			required = pp.getParameter("requiredImport" + i);
			if (required != null)
				allRequired.add(required);
			i ++;
		} while (required != null);
		return allRequired.toArray(new String[0]);
	}

	private void specifyRequiredImport(Model model, String baseURI, String name, String requiredImports[]) {

		Resource appType = model.createResource(ensembleApplicationURI);
		StmtIterator iter = model.listStatements(null, RDF.type, appType);
		Resource ensembleApp = null;
		if (iter.hasNext()) {
			// Ensemble App exists already, use it
			ensembleApp = iter.nextStatement().getSubject();
			iter.close();
		}
		if (ensembleApp == null) {
			// does not exist, so create
			ensembleApp = model.createResource(baseURI + "#" + name);
			ensembleApp.addProperty(RDF.type, appType);
		}
	
		Property worksProperty = model.createProperty(worksWithURI);
		// clear old entries
		ensembleApp.removeAll(worksProperty);
		// add each required import
		for (String req : requiredImports)
			ensembleApp.addProperty(worksProperty, model.createResource(req));	
	}
	
	/**
	 * Returns true on success; FileExistsException sets cause fileExists and IOException sets its
	 * message, both with success="false", while a TBLException propagates to the caller.
	 */
	private boolean writeModelToFile(IProject proj, Model model, String name, String baseURI, boolean overwrite, Element res) 
			throws TBLException {
		try {
			TBL.makeNamedGraphFile(proj, baseURI, model, name, overwrite);
			return true;
		}
		catch (FileExistsException e) {
			res.setAttribute("cause", "fileExists");
			res.setAttribute("success", "false");
			return false;
		}
		catch (IOException e) {
			res.setAttribute("message", e.getMessage());
			res.setAttribute("success", "false");
			return false;
		}
	}
}
