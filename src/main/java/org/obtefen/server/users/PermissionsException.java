package org.obtefen.server.users;

import com.hp.hpl.jena.rdf.model.Resource;

public class PermissionsException extends Exception {
	final Resource problem;
	private final Resource parent;

	public PermissionsException(String msg, Resource me) {
		this(msg, me, null);
	}

	public PermissionsException(String msg, Resource me, Resource parent) {
		super(msg);
		problem = me;
		this.parent = parent;
	}

	@Override
	public String getMessage() {
		return super.getMessage() + " <" + problem.getURI() + ">" +
			(parent == null ? "" : " <" + parent.getURI() + ">");
	}
	
	

}
