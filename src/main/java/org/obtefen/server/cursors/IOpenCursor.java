/*
 * Contract for server-side cursors that iterate results, can be expired and report when they were
 * last used.
 */
package org.obtefen.server.cursors;

public interface IOpenCursor {

	public abstract void expire();

	public abstract boolean isExpired();

	public abstract long lastUsed();

	public abstract boolean hasNext();

	public abstract Object next();

}
