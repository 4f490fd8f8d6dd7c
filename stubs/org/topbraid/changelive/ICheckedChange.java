/* Stand-in for the maker's org.topbraid.changelive.ICheckedChange (library not available):
 * a change that can be checked against a session's permissions before it is executed. */
package org.topbraid.changelive;

import org.topbraid.core.change.IChange;
import org.topbraid.core.session.ISession;

public interface ICheckedChange extends IChange {

	/**
	 * @return null if the session may make this change, else the reason why not
	 */
	String check(ISession session);
}
