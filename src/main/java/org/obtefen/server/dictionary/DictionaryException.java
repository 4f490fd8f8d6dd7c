package org.obtefen.server.dictionary;

import org.obtefen.server.servlet.RecoverableClientException;

/**
 * A dictionary (label index) could not be created, read or updated.
 * The client is told, but the session goes on.
 */
public class DictionaryException extends RecoverableClientException {

	public DictionaryException(String message, Throwable cause) {
		super(message, cause);
	}
}
