package org.obtefen.server.servlet;

import javax.servlet.http.HttpServletRequest;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.session.ClientApplicationSession;
import org.obtefen.server.session.ITBLGraphSession;

/**
 * Interface for accessing parts of a Http request.
 * 
 * 
 */
public interface IHttpRequestPart extends IParameterProvider {

	HttpServletRequest getFullRequest();
	
	String[] getParameterValues(String key);

	void setSession(ITBLGraphSession modelSession);

	/**
	 * Wait for all other requests to finish
	 */
	ClientApplicationSession.Wait waitForEarlierRequests(ITBLGraphSession session)
			throws InterruptedException, HttpErrorException;
}
