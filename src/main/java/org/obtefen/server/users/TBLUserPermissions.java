/*
 * Answers permission questions for one user by running SPARQL ASK queries over a
 * computed-permissions model that is static and shared by every instance. setView must be called
 * before any instance is built, because the constructor and each query use the static view.
 * setComputedPermissionsModel swaps in a fresh copy of a given model. A configured superuser name
 * or super role grants every graph permission, and temporary session graphs are always allowed.
 * The triple- and resource-level checks always return true.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import java.net.URI;

import javax.servlet.ServletConfig;

import org.eclipse.core.resources.IResource;
import org.topbraid.core.TB;
import org.topbraid.core.UserPermissions;
import org.topbraid.core.io.IO;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.jenax.model.JenaUtil;
import org.topbraid.sparql.SPARQLFactory;
import org.topbraid.spin.system.ARQFactory;
import org.obtefen.server.TBL;
import org.obtefen.server.workspace.UsersVocab;

public class TBLUserPermissions implements UserPermissions {
	/**
	 * An absent init parameter yields the given default rather than null, so SUPERUSER and
	 * SUPERROLE are null only when there is no servlet config; the null checks in isSuperUser and
	 * the constructor depend on this.
	 */
	private static final String
		WRITE_PERMISSION = UsersVocab.hasWritePermission.getURI(),
		READ_PERMISSION = UsersVocab.hasReadPermission.getURI(),
		ALL_MANAGEMENT_INFO = UsersVocab.AllManagementInformation.getURI(),
		SUPERUSER = getInitParameter("superuser" ," not a valid user name "),
		SUPERROLE = getInitParameter("superrole", " not a valid role name ");

	private static String getInitParameter(String name, String defaultValue) {
		ServletConfig config = TB.getPersonality().getWebApplicationServletConfig();
		// With no servlet config this returns null instead of the default and logs nothing.
		if(null == config) return null;
		String rslt = config.getInitParameter(name);
		Log.logInfo("org.obtefen.server", "Privileged access: " + name +
			" " +
			(rslt == null
					? "is disabled."
					: " is granted to " + rslt));
		return rslt == null ? defaultValue : rslt;
	}
	private boolean isSuperUser;
	private static Model model;
	private static ViewOfLinkedCollectionOfGraphs view;
	static public void setView(ViewOfLinkedCollectionOfGraphs view) {
		TBLUserPermissions.view = view;
		// Built from the view's read-only computed-permissions graph; sparqlAsk queries this
		// model.
		model =  JenaUtil.createDefaultModel(view.readOnly(ComputePermissions.COMPUTEDPERMISSIONS));
	}

	static void setComputedPermissionsModel(Model m) {
		// Copies the statements of m into a new model, so later changes to m do not reach the
		// model used by the queries.
		Model newCopy = JenaUtil.createDefaultModel();
		newCopy.add(m);
		TBLUserPermissions.model = newCopy;
	}

	private final String userUri;

	/** Look up the URI for the user with the given name.
	 * 
	 * @param user
	 */
	public TBLUserPermissions(String user) {
		// A superuser matched by name skips the users-graph lookup and keeps userUri null;
		// hasPermissionToGraph returns before it would use userUri.
		isSuperUser = isSuperUser(user);
		if(isSuperUser) {
			userUri = null;
			return; // one less query.
		}

		Model m = JenaUtil.createDefaultModel(view.readOnly(ComputePermissions.USERSGRAPH));
		view.update();
		StmtIterator si = m.listStatements(null, UsersVocab.name, user);
		Resource u;
		// Takes the first subject with this name that is typed as a User, skipping others with the
		// same name, and throws IllegalArgumentException if none is found.
		do {
			if(! si.hasNext()) {
				throw new IllegalArgumentException("Not a known user: " + user);
			}
			u = si.next().getSubject();
		} while(! u.hasProperty(RDF.type, UsersVocab.User));
		userUri = u.getURI();
		// The role check runs only when there is a servlet config.
		if(SUPERROLE == null) return;
		si = m.listStatements(u, UsersVocab.hasRole, (RDFNode) null);
		while(si.hasNext()) {
			// Example: with super role "admin", any role whose URI ends in "?role=" followed by
			// the percent-escaped "admin" makes this user a superuser.
			if(si.next().getResource().getURI().endsWith("?role=" + IO.percentEscape(SUPERROLE))) {
				isSuperUser = true;
			}
		}
	}


	public boolean canAddTripleToGraph(Statement statement) {
		return true;
	}

	public boolean canDeleteTripleFromGraph(Statement statement) {
		return true;
	}

	public boolean canReadGraph(OntModel model) {
		// The graph's base URI is taken from the GraphRegistry and checked as a string.
		return canReadGraph(baseURI(model));
	}
	
	@Override
	public boolean canReadGraph(URI u) {
		return canReadGraph(u.toString());
	}

	public boolean canReadManagementInformation() {
		return canReadGraph(ALL_MANAGEMENT_INFO);
	}

	public boolean canReadResource(IResource resource) {
		return true;
	}

	public boolean canWriteGraph(OntModel model) {
		return canWriteGraph(baseURI(model));
	}
	
	@Override
	public boolean canWriteGraph(URI u) {
		return canWriteGraph(u.toString());
	}

	public boolean canWriteManagementInformation() {
		return canWriteGraph(ALL_MANAGEMENT_INFO);
	}

	public boolean canWriteResource(IResource resource) {
		return true;
	}
	
	private String baseURI(OntModel model) {
		return TB.getGraphRegistry().getBaseURI(model.getGraph()).toString();
	}

	private boolean canReadGraph(String u) {
		return hasPermissionToGraph(u, READ_PERMISSION);
	}

	private boolean canWriteGraph(String u) {
		return hasPermissionToGraph(u, WRITE_PERMISSION);
	}

	private boolean hasPermissionToGraph(String baseUri, String permissionType) {
		if(isSuperUser) return true;
		// Checked before the query, so these graphs need no permission triples.
		if(baseUri.startsWith(TBL.TEMP_SM_SESSION)) {
			return true;  // temporary session graphs are always allowed
		}
		// Example: user u, permission p and graph g produce ASK { <u> <p> <g> }, which is true
		// only if that exact triple is in the model.
		String queryString = "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ASK { <" + userUri + "> <" +
							permissionType + "> <" + baseUri + "> }";
		return sparqlAsk(queryString, model);
	}

	/* True if user is the configured superuser.
	 */
	private boolean isSuperUser(String user) {
		if(SUPERUSER == null) return false;
		return SUPERUSER.equals(user);
	}
	
	/**
	 * The view is brought up to date before each query; calls are serialised per instance.
	 */
	private synchronized boolean sparqlAsk(String queryString, Model model) {
		view.update();
		Query query = ARQFactory.get().createQuery(model, queryString);
		QueryExecution qexec = SPARQLFactory.createQueryExecution(query, model);
		return qexec.execAsk();
	}
	

}
