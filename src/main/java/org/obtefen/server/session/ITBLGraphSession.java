package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Date;

import org.topbraid.core.change.ChangeOperation;
import org.topbraid.core.graph.IAddDeleteTriple;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.session.ISession;
import org.topbraid.core.session.ISessionCallback;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.jenax.pattern.GraphPatternMatcher;
import org.obtefen.server.change.ITBLChangeEngine;
import org.obtefen.server.cursors.OpenCursorManager;
import org.obtefen.server.dictionary.DictionaryList;
import org.w3c.dom.Document;

public interface ITBLGraphSession extends ISession {

	Date			getStartTime();

	void			keepAlive();

	void            		addCallback( ISessionCallback theSessionCallback );

	boolean         		addListener( Triple theTriple, IAddDeleteTriple theListener );

	void            		clearCaches();
	
	RDFModel				createConfigRDFModel();

	ITBLGraphSession 		getApplicationSession();

	ClientApplicationSession 		getClientSession();

 	OpenCursorManager		getCursorManager();

 	/**
	 * @return The node dictionaries and the label graph associated with
	 *  this session.
	 */
	DictionaryList 			getDictionaries();

	String					getLabel(RDFNode node);
	
	RDFNode				getRDFNode(String theIdentifier);
	
	Node				getNode(String id);
	
	String			getNodeId(Node n);
	
	@Deprecated
	String					getNodeId(RDFNode n);
	
	INodeIdMap	getNodeIdMap();

	Date					getRecentTime();

	Resource				getResource(String theName);

	String					getSessionId();

	ITBLChangeEngine 		getTBLChangeEngine();

	ChangeOperation[]		getUncommittedChanges();

	String					getUserName();

	void            		makeCallbacks( Document theChngDoc, IParameterProvider theParamProvider ) throws InterruptedException;

	boolean         		removeListener( Triple theTriple, IAddDeleteTriple theListener );

	void            		reuse();

	ClientMemoryManager		getClientTriples();

	void						setChanged();

	String getLabel(Node node);
	
	/**
	 * @param matcherId THe string key for the matcher.
	 * @return The bound graph pattern matcher with the supplied ID, or null if
	 *  no such matcher is registered in the session.
	 */
	GraphPatternMatcher getGraphPatternMatcher(String matcherId);
	
	/**
	 * Get the active graph pattern matcher on this session or null if none is active.
	 * @return The active graph pattern matcher on this session or null.
	 */
	GraphPatternMatcher getCurrentGraphPatternMatcher();
	
	/**
	 * Get a new pattern matcher ID string, unique for this session.
	 * The GraphPatternMatcher object is NOT created or initialised.
	 * @return An new unique matcher ID string.
	 */
	String newPatternMatcherID();

	/**
	 * Abort the matcher with the supplied ID.
	 * @param gpmID The ID of the matcher.
	 */
	void abortPatternMatcher(String gpmID);
	
}
