/* Stand-in for the maker's org.topbraid.core.session.ISessionCallback (the maker's library is not available): run with a session's change document. */
package org.topbraid.core.session;

import org.topbraid.core.util.IParameterProvider;
import org.w3c.dom.Document;

public interface ISessionCallback {

	/**
	 * @return true to be removed after running
	 */
	boolean callback(Document doc, IParameterProvider pp) throws InterruptedException;
}
