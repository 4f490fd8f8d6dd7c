/*
 * Fixes needsSession to false for every subclass; being final, it cannot be overridden.
 */
package org.obtefen.server.handlers;

public abstract class AbstractSessionlessHandler<ResponseType> extends
		AbstractHandler<ResponseType> {

	@Override
	public final boolean needsSession() {
		return false;
	}

}
