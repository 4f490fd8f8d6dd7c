/* Stand-in for the maker's org.topbraid.core.session.ISessionProvider (the maker's library is not available): gives the current thread's session. */
package org.topbraid.core.session;

public interface ISessionProvider {

	/**
	 * @return the current thread's session, or null
	 */
	ISession getSession();

	String getServerURL();
}
