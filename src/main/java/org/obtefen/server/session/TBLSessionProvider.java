/*
 * Supplies the server URL held in a mutable static field and resolves the current session through
 * TBL's thread-to-session registry.
 */
package org.obtefen.server.session;

import org.topbraid.core.session.ISession;
import org.topbraid.core.session.ISessionProvider;
import org.obtefen.server.TBL;

public class TBLSessionProvider implements ISessionProvider {
	
	/*
	 *  THe URL of the service.
	 */
	public static String serverURL = "http://localhost:8080/tbl";

	public String getServerURL() {
		return serverURL;
	}
	
	public ISession getSession() {
		return TBL.getThread2Sessions().getSession();
	}

}
