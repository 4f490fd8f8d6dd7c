package org.obtefen.server;

/**
 * Thrown when a graph file is to be made under a name that is already taken
 * and may not be overwritten.
 */
public class FileExistsException extends TBLException {

	public FileExistsException(String fileName) {
		super("The file " + fileName + " already exists");
	}
}
