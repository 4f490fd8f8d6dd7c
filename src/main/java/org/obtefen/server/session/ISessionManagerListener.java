/*
 * Callback told which session is ending and the reason why.
 */
package org.obtefen.server.session;

public interface ISessionManagerListener {

	void sessionEnding(ITBLGraphSession session, String reason);
	
}
