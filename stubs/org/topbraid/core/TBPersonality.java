/*
 * Stand-in for the maker's server product personality (the return type of the maker's
 * TB.getPersonality(); the library is not available): the server's name, its permissions and the web
 * application the host mounted.
 */
package org.topbraid.core;

import com.hp.hpl.jena.rdf.model.Resource;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.eclipse.core.resources.IProject;
import org.eclipse.equinox.http.registry.HttpRegistry;
import org.obtefen.server.users.ComputePermissions;
import org.obtefen.server.users.TBLUserPermissions;

public class TBPersonality {

	public String getName() {
		return "TBL";
	}

	public UserPermissions createPermissions(String userName) {
		return new TBLUserPermissions(userName);
	}

	public ServletConfig getWebApplicationServletConfig() {
		return HttpRegistry.getServletConfig();
	}

	public ServletContext getWebApplicationServletContext() {
		return HttpRegistry.getServletContext();
	}

	public void disableTBCFileRegistry(boolean disable) {
	}

	public void updatePermissions(IProject project) {
		ComputePermissions.computePermissionsForFileOrFolder(project);
	}

	public void updateUserPermissions(Resource user) {
		ComputePermissions.computePermissionsForNewUser(user);
	}
}
