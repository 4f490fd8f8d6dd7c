package org.obtefen.server;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.core.resources.IProject;
import org.obtefen.server.session.ITBLGraphSession;

/**
 * The server project: its data folders, its server graph and the graph files made in it.
 */
public interface ITBLProject {

	/**
	 * Cleans up the data of the given project.
	 * @return whether it cleaned the proper stuff
	 */
	boolean cleanupProjectData(IProject project);

	/**
	 * Cleans the user sessions, config copies and temporary graphs.
	 * @return true if successful
	 */
	boolean cleanupUserData() throws TBLException;

	/**
	 * Cleans the user sessions and temporary graphs of one user.
	 * @return true if successful
	 */
	boolean cleanupUserData(String userName) throws TBLException;

	/**
	 * Cleans the user sessions and temporary graphs made for the given URI.
	 * @return true if successful
	 */
	boolean cleanupURIData(URI uri) throws TBLException;

	/**
	 * Returns a file (created if it is missing) or, if {@code filename} is null, a folder of the project.
	 */
	File getFileReference(String rootDir, String directory, String filename) throws IOException;

	/**
	 * @return the server resource in the server graph
	 */
	Resource getServer();

	/**
	 * @return a server side session on the server graph
	 */
	ITBLGraphSession getServerGraph();

	/**
	 * @return a server side session on the graph {@code uri}
	 */
	ITBLGraphSession getServerSideGraph(String uri);

	/**
	 * Creates an empty graph file for {@code baseURI} in the folder {@code directory} of dynamic/.
	 */
	void makeEmptyGraphFile(String directory, String baseURI) throws TBLException;

	/**
	 * Creates a graph file in the user-applications folder of {@code project}.
	 */
	void makeGraphFile(IProject project, String baseURI, Model model, String fileName, boolean force) throws TBLException;

	/**
	 * Creates a graph file in the project of the current session's application.
	 */
	void makeGraphFile(String baseURI, Model model, String fileName, boolean force) throws TBLException;

	/**
	 * Creates a graph file in the folder {@code directory} of dynamic/.
	 */
	void makeGraphFile(String directory, String baseURI, Model content, String fileName, boolean mayOverWrite) throws TBLException;
}
