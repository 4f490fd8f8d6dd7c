/*
 * A zero-argument SPARQL function that returns the current session's user name as a string node.
 */
package org.obtefen.server.functions;

import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionEnv;

import org.topbraid.spin.arq.AbstractFunction0;
import org.obtefen.server.TBL;
import org.obtefen.server.session.ITBLGraphSession;

public class GetUserNameFunction extends AbstractFunction0 {
	
	/**
	 * Returns the current user's name, read from the ITBLGraphSession object.
	 */
	@Override
	protected NodeValue exec(FunctionEnv env) {
		String userName = null;
		ITBLGraphSession s = TBL.getSession();
		if(s != null) {
			userName = s.getUserName();
		}
		// Null is returned both when there is no session and when the session has no user name.
		if(userName != null) {
			return NodeValue.makeNodeString(userName);
		}
		else {
			return null;
		}
	}
}
