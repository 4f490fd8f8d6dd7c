/*
 * Stand-in for the maker's org.topbraid.core.TBException (the maker's library is not available):
 * the checked exception at the root of the server's exception family.
 */
package org.topbraid.core;

public class TBException extends Exception {

	public TBException(String message) {
		super(message);
	}

	public TBException(String message, Throwable cause) {
		super(message, cause);
	}

	public TBException(Throwable cause) {
		super(cause);
	}
}
