/*
 * Permission check that answers true to every query here: adding or deleting triples, reading or
 * writing graphs, resources and management information.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Statement;

import java.net.URI;

import org.eclipse.core.resources.IResource;
import org.topbraid.core.UserPermissions;

/** Grants every permission.
 */
public class PermissionsIgnored implements UserPermissions {
	/**
	 * Triple edits are allowed without looking at the statement.
	 */
	public boolean canAddTripleToGraph(Statement t) { return true; }
	public boolean canDeleteTripleFromGraph(Statement t) { return true; }
	/**
	 * Graphs are accepted both as loaded models and by URI, with the same answer.
	 */
	public boolean canReadGraph(OntModel m) { return true; }
	public boolean canReadGraph(URI m) { return true; }
	public boolean canReadManagementInformation() { return true; }
	public boolean canReadResource(IResource r) { return true; }
	public boolean canWriteGraph(OntModel m) { return true; }
	public boolean canWriteGraph(URI m) { return true; }
	public boolean canWriteManagementInformation() { return true; }
	public boolean canWriteResource(IResource r) { return true; }

}
