/*
 * Grant-or-deny entry for one user; it matches only when the checked user equals its stored user
 * resource.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.rdf.model.Resource;

public class GrantOrDenyUser extends GrantOrDeny {
	public GrantOrDenyUser(boolean grant, Resource u) {
		super(grant, u);
	}

	public String toString() {
		return (grant ? "+" : "-") + "U" + agent.getLocalName();
	}

	boolean matches(UsersAndGroups userAndGroups) {
		return userAndGroups.user().equals(agent);
	}
}
