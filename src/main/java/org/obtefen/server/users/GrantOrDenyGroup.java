/*
 * Group rule that matches only when its agent resource is in the group set of the given
 * UsersAndGroups.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.rdf.model.Resource;

class GrantOrDenyGroup extends GrantOrDeny {

	public GrantOrDenyGroup(boolean granted, Resource uOrG) {
		super(granted, uOrG);
	}

	public String toString() {
		// For example, a deny rule whose agent has local name admins prints as -Gadmins.
		return (grant ? "+" : "-") + "G" + agent.getLocalName();
	}

	boolean matches(UsersAndGroups userAndGroups) {
		return userAndGroups.groups().contains(agent);
	}

}
