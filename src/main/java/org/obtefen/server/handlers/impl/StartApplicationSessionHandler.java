/*
 * Starts or reuses a user's client application session, with a data session on the base graph and
 * an app session on the application graph, and writes both session descriptors into the response.
 * Read permission on both graphs is checked before any session is touched. A DictionaryException
 * while creating either session does not abort the request: the session carried by the exception
 * is used and at most one error message is added to the document. The model session is attached to
 * the request last, after both descriptors are written.
 */
package org.obtefen.server.handlers.impl;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.topbraid.core.TB;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.dictionary.DictionaryException;
import org.obtefen.server.handlers.AbstractSessionlessDOMHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.servlet.BadRequestException;
import org.obtefen.server.servlet.IHttpRequestPart;
import org.obtefen.server.servlet.RecoverableClientException;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ClientApplicationSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.session.UserInfo;
import org.obtefen.server.users.PermissionDeniedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Starts an application session together with its base graph session.
 *
 */
public class StartApplicationSessionHandler extends AbstractSessionlessDOMHandler {
	
	/**
	 * Sent as maxCacheSize for the base session only; the app session is always described with -1.
	 */
	public static int MAX_CACHE_SIZE = 10;

	@Override
	public void handle(IParameterProvider pp, Document doc) throws TBLException {
		
		String baseURI = pp.getParameter("baseURI");
		if (baseURI == null)
			throw new BadRequestException("the parameter baseURI was not specified");
		String appURI = pp.getParameter("appURI");
		if (appURI == null)
			throw new BadRequestException("the parameter appURI was not specified");
		
		UserInfo userInfo = TBL.getUserInfo(pp);
		// Security is enabled exactly when the HTTP request carries an authentication type.
		boolean useSecurity = ((IHttpRequestPart) pp).getFullRequest().getAuthType() != null;
		userInfo.setPermissions(useSecurity);

		URI uri = TBL.createURI(baseURI);
		// Denied read access to either graph throws PermissionDeniedException before any session
		// is created.
		if (!userInfo.getPermissions().canReadGraph(uri)) {
			throw new PermissionDeniedException("you don't have permission to read graph " + baseURI);
		}
		URI appGraphURI = TBL.createURI(appURI);
		if (!userInfo.getPermissions().canReadGraph(appGraphURI)) {
			throw new PermissionDeniedException("you don't have permission to read application " + appURI);
		}

		// The URI built from both the app and base URI is the key for the client application
		// session and is also passed when getting or creating the app session.
		URI magicURI = userInfo.magicURI(appURI, baseURI);
		ClientApplicationSession clientApplicationSession = userInfo.getOrCreateCAS(magicURI);
		clientApplicationSession.setLanguage(findLanguage(pp));
		
		boolean dictionaryException = false;
		ITBLGraphSession modelSession;
		// The flag records whether createMsg reported adding a message, so a second dictionary
		// error does not add another.
		try {
			modelSession = clientApplicationSession.getOrCreateDataSession(uri);
		} catch (DictionaryException dictEx) {
			modelSession = (ITBLGraphSession)dictEx.getRecoveredObject();
			dictionaryException = RecoverableClientException.createMsg(doc, dictEx.getMessage());
		}

		ITBLGraphSession appSession;
		try {
			appSession = clientApplicationSession.getOrCreateAppSession(magicURI, appURI, modelSession);
		} catch (DictionaryException appEx) {
			appSession = (ITBLGraphSession)appEx.getRecoveredObject();
			if (!dictionaryException)
				dictionaryException = RecoverableClientException.createMsg(doc, appEx.getMessage());
		}
		
		
		// Only with debug logging: checks whether the app model holds an ensemble#contains
		// statement pointing at the invisible component resource.
		if (Log.DEBUG) {	
			// Diagnostic code to determine if invisible components were properly loaded
			boolean result = 
				AbstractTBLSession.getModel(appSession).contains(null, 
					AbstractTBLSession.getModel(appSession).createProperty("http://server.obtefen.org/2008/ensemble#contains"), 
					AbstractTBLSession.getModel(appSession).createResource("http://www.obtefen.org/2008/11/tbe-ex#InvisibleTBEComponent"));
			if (result ) {
				Log.logDebug(getClass().getName(), "Data loaded");
			} else {
				Log.logDebug(getClass().getName(), "Data not loaded properly");
			}
		}

		
		Element sessionStarted = XMLHandlerUtil.createResultElement(doc, "baseSessionStarted");
		// readOnly appears only when the user lacks write permission on the base graph; otherwise
		// the attribute is absent.
		if (!userInfo.getPermissions().canWriteGraph(uri))
			sessionStarted.setAttribute("readOnly", "true");
		
		// the initial project is the one holding the application file
		IFile appFile = TB.getFileRegistry().getPreferredFile(appGraphURI);
		// The initial project reported to the client is the project of the application graph's
		// preferred file.
		String projName = appFile.getProject().getName();

		sessionStarted.setAttribute("initialProject", projName);

		String encodedUserName;
		try {
			// The user name is URL-encoded as UTF-8, so "a b" is sent as "a+b"; an
			// UnsupportedEncodingException is wrapped in TBLException.
			encodedUserName = URLEncoder.encode(userInfo.getUserName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new TBLException(e);
		}
		sessionStarted.setAttribute("user", encodedUserName);
		
		Element appSessionElement = XMLHandlerUtil.createResultElement(doc, "appSessionStarted");
		// The base session gets MAX_CACHE_SIZE (10 unless changed) and the app session gets -1.
		outputSession(doc, modelSession, sessionStarted, MAX_CACHE_SIZE);
		outputSession(doc, appSession, appSessionElement, -1);
			
		// attach the model session to the request
		if (pp instanceof IHttpRequestPart) {
			((IHttpRequestPart)pp).setSession(modelSession);
		}
	}

	/**
	 * Writes the session id, uncommitted change count, server type, base URI and cache size as
	 * attributes, plus a mapPrefixes child with one map element per prefix; when the session is
	 * null the id is "0" and the change count and server type are left out.
	 */
	private void outputSession(Document doc, ITBLGraphSession modelSession, Element sessionStarted,
			int maxCacheSize) {
		
		RDFModel rdfModel = AbstractTBLSession.getModel(modelSession);
	
		final String clientSessionId;
		if (modelSession != null) {
			clientSessionId = modelSession.getSessionId();
			sessionStarted.setAttribute("uncommittedChanges", 
				String.valueOf(modelSession.getTBLChangeEngine().getUncommittedChanges().length));
			sessionStarted.setAttribute("topbraidServerType", TB.getPersonality().getName());			
		}
		else clientSessionId = "0";
		
		sessionStarted.setAttribute("clientSessionId", clientSessionId);
		
		sessionStarted.setAttribute("baseURI", modelSession.getSelectedBaseURI().toString());
		sessionStarted.setAttribute("maxCacheSize", String.valueOf(maxCacheSize));
		
		final Element mapPrefixes = doc.createElement("mapPrefixes");
		sessionStarted.appendChild(mapPrefixes);

		if (rdfModel != null && rdfModel.getNsPrefixMap() != null) {
			List<String> prefixes = new ArrayList<String>(rdfModel.getNsPrefixMap().keySet());
			// Sorting gives a stable alphabetical order in the response, for example "rdf" and
			// "owl" come out as owl, rdf.
			Collections.sort(prefixes);
			for (String prefix : prefixes) {
				// Prefixes whose namespace lookup returns null are left out of the map list.
				String ns = rdfModel.getNsPrefixURI(prefix);
					if(ns == null) {
						// skip prefixes without a namespace
						continue;
					}
					Element map = doc.createElement("map");
					mapPrefixes.appendChild(map);
					map.setAttribute("prefix", prefix);
					map.setAttribute("ns", ns);
			}
		}
	}
}
