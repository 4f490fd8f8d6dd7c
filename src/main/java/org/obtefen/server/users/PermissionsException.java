/*
 * Checked exception that names the resource breaking a permissions rule, and optionally a parent
 * resource, and appends their URIs to its message.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.rdf.model.Resource;

public class PermissionsException extends Exception {
	final Resource problem;
	private final Resource parent;

	public PermissionsException(String msg, Resource problem) {
		this(msg, problem, null);
	}

	public PermissionsException(String msg, Resource problem, Resource parent) {
		super(msg);
		this.problem = problem;
		this.parent = parent;
	}

	@Override
	public String getMessage() {
		// Example: message "bad" with problem URI x and no parent gives "bad <x>"; with parent p
		// it gives "bad <x> <p>".
		return super.getMessage() + " <" + problem.getURI() + ">" +
			(parent == null ? "" : " <" + parent.getURI() + ">");
	}
	
	

}
