/*
 * Creates, registers and returns a graph session for the requested graph URI once the caller may
 * read it. With a "leadSession" parameter, the session joins that lead session's client
 * application session and adds a dictionary under a shared base URI. Otherwise the user's client
 * application session for the URI is used, its language is set from the request, and a Lucene
 * dictionary is built for the session.
 */
package org.obtefen.server.handlers.impl;

import java.net.URI;

import org.topbraid.core.util.IParameterProvider;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.dictionary.LuceneDictionaryFactory;
import org.obtefen.server.session.ClientApplicationSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.session.UserInfo;
import org.obtefen.server.users.PermissionDeniedException;

public class StartSessionHandler extends AbstractStartSessionHandler {
	
	@Override
	protected ITBLGraphSession createSession(IParameterProvider pp, URI uri) throws TBLException {
		String masterSessionId = pp.getParameter("leadSession");
		
		// This check runs before any session is touched, so a denied read throws without creating
		// sessions or dictionaries.
		if(!TBL.getUserInfo(pp).getPermissions().canReadGraph(uri)) {
			throw new PermissionDeniedException(
				"you don't have permission to read graph "+
				uri.toString());
		}

		ITBLGraphSession session;
		
		if(masterSessionId != null) {
			ITBLGraphSession masterSession = TBL.getSessionManager().getSession(masterSessionId);
			ClientApplicationSession cas = masterSession.getClientSession();
			ITBLGraphSession relevantSession = cas.getFirstDataSession();
			// If the client has no data session yet, the lead session's selected base URI keys the
			// dictionary instead.
			if(relevantSession == null) {
				relevantSession = masterSession;
			}
			session = cas.getOrCreate(uri);
			if(uri.toString().startsWith(TBL.TEMP_SM_SESSION))
			{
				cas.getDictionaries().createSMDict(session, relevantSession.getSelectedBaseURI());
			}
			else
			{
				cas.getDictionaries().
				append(relevantSession.getSelectedBaseURI(), LuceneDictionaryFactory.get(uri, null, false));
			}
		}
		else {
			UserInfo userInfo = TBL.getUserInfo(pp);
			
			Log.logInfo(
				"org.obtefen.server", 
				userInfo.getUserName()+" startSession "+uri);
			
			ClientApplicationSession cas = userInfo.getOrCreateCAS(uri);
			
			cas.setLanguage(findLanguage(pp));

			session = cas.getOrCreate(uri);
			
			cas.getDictionaries().createLuceneDict(session);
		}

		if(Log.DEBUG) Log.logDebug("org.obtefen.server", "Started session: "+session);

		TBL.registerSession(session);

		return session;
	}

}
