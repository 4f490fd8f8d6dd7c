/*
 * Deprecated queue contract: add change records, then read them back with hasNext and next.
 */
package org.obtefen.server.session;

import org.topbraid.core.change.TripleChangeRecord;

@Deprecated
public interface IRefreshQueue {

	void add(TripleChangeRecord change);

	boolean hasNext();

	TripleChangeRecord next();

}
