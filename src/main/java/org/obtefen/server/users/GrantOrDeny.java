/*
 * Access rule pairing a grant-or-deny flag with an RDF agent resource; subclasses decide how it
 * matches a UsersAndGroups and how it prints.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.rdf.model.Resource;

abstract class GrantOrDeny {
	final boolean grant; // grant or deny
	protected final Resource agent;// group or user 
	public GrantOrDeny(boolean granted, Resource uOrG) {
		this.grant = granted;
		this.agent = uOrG;
	}
	abstract public String toString();
	abstract boolean matches(UsersAndGroups userAndGroups);

}
