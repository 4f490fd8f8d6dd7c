/* Stand-in for the maker's org.topbraid.core.change.IChange (library not available):
 * a change that a ChangeOperation applies to a session's model. */
package org.topbraid.core.change;

import org.topbraid.core.session.ISession;

public interface IChange {

	/**
	 * Applies this change to the models of the given session.
	 */
	void execute(ISession session);
}
