/*
 * Describes each computed permission: the permission property itself, plus the sets of properties
 * whose statements grant it or deny it, read from the users ontology.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.topbraid.core.model.Properties;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.workspace.UsersVocab;

class ComputedPermissionInfo {
	final Property computedPermission;
	final Collection<Property> grantedWith;
	final Collection<Property> deniedWith;
	/**
	 * Creates one entry per sub-property of hasComputedPermission found in the ontology model.
	 */
	public static List<ComputedPermissionInfo> all() {
		List<ComputedPermissionInfo> rslt = new ArrayList<ComputedPermissionInfo>();
		for (Property p: Properties.getAllSubPropertiesAsProperty(UsersVocab.hasComputedPermission.inModel(ComputePermissions.UsersOntTBox))) {
				rslt.add(new ComputedPermissionInfo(p));
			
		}
		return rslt;
	}
	private ComputedPermissionInfo(Property p) {
		computedPermission = p;
		grantedWith = grantOrDeny(UsersVocab.grantWith);
		deniedWith = grantOrDeny(UsersVocab.denyWith);
	}
	/**
	 * Collects every property named by grantOrDenyWith on the permission, together with its
	 * sub-properties. An empty result is logged as an error but still returned, which leaves that
	 * side of the permission with no entries.
	 */
	private Collection<Property> grantOrDeny(Property grantOrDenyWith) {
		Set<Property> rslt = new HashSet<Property>();
		StmtIterator si = computedPermission.listProperties(grantOrDenyWith);
		while (si.hasNext()){
			Resource denyOrGrantProp = (Resource) si.next().getObject();
			rslt.add(ComputePermissions.UsersOntTBox.createProperty(denyOrGrantProp.getURI()));
			rslt.addAll(Properties.getAllSubPropertiesAsProperty(denyOrGrantProp));
		}
		if (rslt.isEmpty()) Log.logError("org.obtefen.server", "Initialization error: Failed to compute " + grantOrDenyWith.getLocalName() + " for " + computedPermission.getLocalName(), null);
		return rslt;
	}
	
	
	
	
}
