/*
 * Keeps the expired flag and the last-use timestamp that the two getters report; each subclass
 * must implement expire.
 */
package org.obtefen.server.cursors;

abstract public class AbstractCursor implements IOpenCursor {

	protected boolean expired = false;
	protected long lastUsed;

	@Override
	abstract public void expire();

	@Override
	public boolean isExpired() {
		return expired;
	}

	@Override
	public long lastUsed() {
		return lastUsed;
	}

}
