/*
 * Works out which computed permission properties each user holds on each workspace graph, and
 * writes them as user, permission, item triples into the computed permissions graph. Building an
 * instance walks the workspace tree parent before child. For every computed permission it builds
 * an ordered grant/deny list per file or folder: the item's own user entries, then its group
 * entries, then its parent's list. It also builds a leaf list for each graph from that graph's
 * preferred file. Each leaf list is evaluated against every known user, and the first matching
 * entry decides. A single static instance holds this state; init must run first, and the static
 * entry points rebuild or extend it and commit the view.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.compose.Union;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.util.graph.GraphListenerBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.topbraid.core.TB;
import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.core.io.IO;
import org.topbraid.core.model.Classes;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.javax.util.ConcurrentHashSet;
import org.topbraid.javax.util.Procrastinator;
import org.topbraid.jenax.model.JenaUtil;
import org.obtefen.server.TBL;
import org.obtefen.server.servlet.TBLThreadPoolServletDriver;
import org.obtefen.server.workspace.UsersGraph;
import org.obtefen.server.workspace.UsersVocab;
import org.obtefen.server.workspace.WorkspaceGraph;

/**
 * ComputePermissions computes permissions from the information found in
 * the editable permissions graph and stores the computed permissions into
 * the computed permissions graph.
 *
 * Each computed permission is derived from the properties it declares
 * with grantWith and denyWith.
 */

public class ComputePermissions {

	/**
	 * Replaced as a whole by recomputePermissions; while it is null, the two compute entry points
	 * do nothing.
	 */
	private static ComputePermissions instance; // singleton
	static {
		// Static initializers run in textual order, so the project is obtained before UsersOntTBox
		// and computedPermissions below are loaded.
		TBL.getTheProject();
	}

	/**
	 * Graph names linked together in init; edits to the editable permissions graph trigger
	 * recomputation.
	 */
	private static final URI EDITABLE_PERMISSIONS = URI
			.create("http://server.obtefen.org/2009/permissions");

	static final URI USERSGRAPH = URI
			.create("http://server.topbraid.org/dynamic/users");

	private static final URI WORKSPACE = URI
			.create("http://server.obtefen.org/dynamic/workspace");

	static final URI COMPUTEDPERMISSIONS = URI
			.create("http://server.obtefen.org/dynamic/computedPermissions");

	/**
	 * Union of the editable permissions, the users ontology and the users graph; grant/deny
	 * statements, group memberships and Group instances are all read from it.
	 */
	private final Model sourcePermissionsModel;

	/**
	 * Backed by the read-write graph of the computed permissions view; holds the result triples
	 * that commit saves.
	 */
	private final Model computedResultsModel;

	/**
	 * Union of the workspace graph and the users ontology, read for the contains and containsGraph
	 * structure.
	 */
	private final Model itemsModel;

	/**
	 * Every instance of Group; decides whether a grant/deny object becomes a group entry or a user
	 * entry.
	 */
	private final Collection<Resource> groups;

	/**
	 * Per computed permission, each file or folder maps to its ordered list; a child reads its
	 * parent's entry here, so parents must be added first.
	 */
	private final Map<ComputedPermissionInfo, Map<Resource, List<GrantOrDeny>>> perms = new HashMap<ComputedPermissionInfo, Map<Resource, List<GrantOrDeny>>>();

	/**
	 * Per computed permission, each graph maps to the list evaluated for users: the graph's own
	 * entries followed by its file's list from perms.
	 */
	private final Map<ComputedPermissionInfo, Map<Resource, List<GrantOrDeny>>> leafs = new HashMap<ComputedPermissionInfo, Map<Resource, List<GrantOrDeny>>>();

	/**
	 * Maps a group set to the user whose computed triples are copied to later users with an equal
	 * set; keys must not be changed after insertion.
	 */
	private final Map<Set<Resource>, Resource> groups2genericUser = new ConcurrentHashMap<Set<Resource>, Resource>();

	private final Map<Resource, Set<Resource>> nonGenericUser2Groups = new HashMap<Resource, Set<Resource>>();

	/**
	 * Users evaluated directly against every leaf item by updateAllUsers.
	 */
	private final Set<UsersAndGroups> users = new ConcurrentHashSet<UsersAndGroups>();

	/**
	 * Users who receive copies of a generic user's triples.
	 */
	private final Set<Resource> otherGenericUsers = new ConcurrentHashSet<Resource>();

	private final Set<Resource> allControlledItems = new ConcurrentHashSet<Resource>();

	private final Set<Resource> leafControlledItems = new ConcurrentHashSet<Resource>();

	/**
	 * Returned for the workspace root and possibly stored in the maps as a child's list, so it
	 * must stay unmodified.
	 */
	private static final ArrayList<GrantOrDeny> EmptyList = new ArrayList<GrantOrDeny>();

	/**
	 * Loaded once during class initialization; a failure is rethrown unchecked and so fails the
	 * class initialization.
	 */
	static final Model UsersOntTBox = openReadOnlyModel(UsersVocab.BASE_URI);

	/**
	 * Needs UsersOntTBox, which is assigned on the previous field because initializers run in
	 * order.
	 */
	static List<ComputedPermissionInfo> computedPermissions = ComputedPermissionInfo
			.all();

	/**
	 * Set by init and read by the constructor, so init must run before any instance is created.
	 */
	private static ViewOfLinkedCollectionOfGraphs view;

	/**
	 * Synchronized on the class, like the other static entry points; recomputePermissions calls it
	 * while already holding that lock, which works because the lock is reentrant.
	 */
	public static synchronized void computePermissionsForFileOrFolder(
			IResource fileOrFolder) {
		if (instance == null) return;
		instance.updatePermissions(fileOrFolder);
		instance.commit();
	}

	public static synchronized void computePermissionsForNewUser(Resource user) {
		if (instance == null) return;
		instance.computePermissionsForUser(user);
		instance.commit();
	}

	/**
	 * Links the editable permissions graph with three views. The workspace view reads computed
	 * permissions and users. The computed permissions view reads the workspace, the editable
	 * permissions and users, and is the one the constructor writes through. All views are declared
	 * before link.init(). The first instance is built here, so the whole workspace is computed
	 * during init. Returns whether the users graph has security enabled.
	 */
	public static boolean init() {
		LinkedCollectionOfGraphs link = new LinkedCollectionOfGraphs();
		link.fromGraphRegistry(EDITABLE_PERMISSIONS);
		ViewOfLinkedCollectionOfGraphs viewForWorkspace = link
				.create(WORKSPACE);
		viewForWorkspace.initReadOnly(COMPUTEDPERMISSIONS);
		viewForWorkspace.initReadOnly(USERSGRAPH);
		ViewOfLinkedCollectionOfGraphs viewForUsers = link.create(USERSGRAPH);
		view = link.create(COMPUTEDPERMISSIONS);
		view.initReadOnly(WORKSPACE);
		view.initReadOnly(EDITABLE_PERMISSIONS);
		view.initReadOnly(USERSGRAPH);
		link.init();

		// The graph wrappers are built on the linked views before the first instance reads them.
		new WorkspaceGraph(viewForWorkspace);
		boolean securityEnabled = new UsersGraph(viewForUsers).isSecurityEnabled();
		instance = new ComputePermissions();
		TBLUserPermissions.setView(viewForWorkspace);
		// watch for changes to the permissions graph
		TB.getGraphRegistry()
				.getBaseGraph(ComputePermissions.EDITABLE_PERMISSIONS)
				.getEventManager().register(new GraphListenerBase() {
					// Each added or removed triple only schedules recomputePermissions through
					// recomputeLater, rather than running it inside the graph event.
					protected void addEvent(Triple triple) {
						recomputeLater.doItLater();

					}

					protected void deleteEvent(Triple triple) {
						recomputeLater.doItLater();

					}

				});
		return securityEnabled;
	}

	/**
	 * Copies the given model into the current editablePermissions graph
	 * and recomputes permissions
	 */
	public static synchronized void install(Model model) {
		// Replaces rather than merges: every existing triple is removed before the model is added.
		// Any failure, including one from the commit or the recompute, is rethrown unchecked.
		try {
			BufferingGraph graphToBeReplaced = BufferingGraph.createBufferingGraph(IO
					.load(EDITABLE_PERMISSIONS));
			Model modelToBeReplaced = JenaUtil.createDefaultModel(graphToBeReplaced);
			JenaUtil.removeAll(modelToBeReplaced, null, null, null);
			modelToBeReplaced.add(model);
			TBLThreadPoolServletDriver.getInstance().simpleGraphCommit(graphToBeReplaced);
			recomputePermissions();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs recomputePermissions on behalf of the graph listener registered in init.
	 */
	private static Procrastinator recomputeLater = new Procrastinator(
			new Runnable() {
				public void run() {
					recomputePermissions();
				}
			}, 100);

	public static synchronized void recomputePermissions() {
		long start = System.currentTimeMillis();
		// The constructor alone computes the whole workspace; the following call walks the root
		// again on the new instance and then reaches view.commit.
		instance = new ComputePermissions();
		computePermissionsForFileOrFolder(ResourcesPlugin.getWorkspace()
				.getRoot());
		Log.logInfo("org.obtefen.server", "Permissions recompiled: "
				+ (System.currentTimeMillis() - start) + "ms");

	}

	/**
	 * A failure is logged with the URI and rethrown unchecked.
	 */
	static Model openReadOnlyModel(String uri) {
		try {
			return IO.loadPrivateModel(uri);
		} catch (Exception e) {
			Log.logError("org.obtefen.server", "Error opening: <" + uri
					+ ">", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Refreshes the view, then builds the union models, one empty map pair per computed
	 * permission, and the user information before walking the workspace. Users must be known
	 * first, because each leaf item is evaluated against them as soon as it is added.
	 */
	private ComputePermissions() {
		view.update();
		final Graph editablePermissions = view.readOnly(EDITABLE_PERMISSIONS);
		final Graph usersGraph = view.readOnly(USERSGRAPH);
		final Graph workspaceGraph = view.readOnly(WORKSPACE);
		computedResultsModel = JenaUtil.createDefaultModel(view.readWrite());
		sourcePermissionsModel = twoGraphModel(editablePermissions,
				twoGraphModel(UsersOntTBox.getGraph(), usersGraph).getGraph());
		itemsModel = twoGraphModel(workspaceGraph, UsersOntTBox
				.getGraph());
		groups = Classes.getAllInstances(UsersVocab.Group
				.inModel(sourcePermissionsModel));
		for (ComputedPermissionInfo cpi : computedPermissions) {
			perms
					.put(cpi,
							new ConcurrentHashMap<Resource, List<GrantOrDeny>>());
			leafs
					.put(cpi,
							new ConcurrentHashMap<Resource, List<GrantOrDeny>>());
		}
		initializeUserAndGroupInformation();
		// compute the permissions for the whole workspace
		updatePermissions(ResourcesPlugin.getWorkspace().getRoot());
		try {
			// AllManagementInformation is added outside the workspace walk; a PermissionsException
			// here aborts construction.
			addToPermsResourceMap(UsersVocab.AllManagementInformation);
			addToPermsLeafMap(UsersVocab.AllManagementInformation);
		} catch (PermissionsException e) {
			throw new RuntimeException(e);
		}
	}

	private void addComputedPermission(Resource user,
			Property computedPermission, Resource controlledItem) {
		computedResultsModel.add(user, computedPermission, controlledItem);
	}

	/**
	 * Add this to the leaf permissions map also
	 * 
	 * @param r
	 */
	private void addToPermsLeafMap(Resource r) throws PermissionsException {
		// Leaf lists inherit from perms, so the item r depends on must already be there; every
		// known user is then re-evaluated for r.
		leafControlledItems.add(r);
		for (ComputedPermissionInfo cpi : perms.keySet()) {
			addToResourceLeafMap(r, cpi, perms.get(cpi), leafs.get(cpi));
		}
		updateAllUsers(r);
	}

	private void addToPermsResourceMap(Resource r) throws PermissionsException {
		allControlledItems.add(r);
		for (ComputedPermissionInfo cpi : perms.keySet()) {
			addToResourceMap(r, cpi, perms.get(cpi));
		}
	}

	private void addToResourceLeafMap(Resource r, ComputedPermissionInfo cpi,
			Map<Resource, List<GrantOrDeny>> inherit,
			Map<Resource, List<GrantOrDeny>> update) throws PermissionsException {
		update.put(r, collectPermissions(r, cpi, inherit));

	}

	private void addToResourceMap(Resource r, ComputedPermissionInfo cpi,
			Map<Resource, List<GrantOrDeny>> map) throws PermissionsException {
		map.put(r, collectPermissions(r, cpi, map));

	}

	private Map<Resource, Set<Resource>> collectGroupMembership() {
		return collectGroupMembership(null);
	}

	/**
	 * Maps each subject of a hasRole or memberOf statement to all its objects; a null argument
	 * covers every subject, otherwise the map has at most that one key.
	 */
	private Map<Resource, Set<Resource>> collectGroupMembership(
			Resource userOrNull) {
		Map<Resource, Set<Resource>> users2groups = new HashMap<Resource, Set<Resource>>();
		collectGroupMembership(userOrNull, UsersVocab.hasRole, users2groups);
		collectGroupMembership(userOrNull, UsersVocab.memberOf, users2groups);
		return users2groups;
	}

	private void collectGroupMembership(Resource userOrNull,
			Property memberProp, Map<Resource, Set<Resource>> users2groups) {
		StmtIterator si = sourcePermissionsModel.listStatements(userOrNull,
				memberProp, (RDFNode) null);
		while (si.hasNext()) {
			Statement stmt = si.next();
			Resource user = stmt.getSubject();
			Resource group = stmt.getResource();
			if (users2groups.get(user) == null) users2groups
					.put(user, new HashSet<Resource>());
			users2groups.get(user).add(group);
		}
	}

	/**
	 * Own user entries come first, then own group entries, then the inherited list. Example:
	 * parent list [grant staff]; r denies bob and grants group editors, giving [deny bob, grant
	 * editors, grant staff]. With no own entries, the inherited list object itself is returned and
	 * shared.
	 */
	private List<GrantOrDeny> collectPermissions(Resource r,
			ComputedPermissionInfo cpi, Map<Resource, List<GrantOrDeny>> map)
			throws PermissionsException {
		List<GrantOrDeny> inherit = inheritance(r, map);
		List<GrantOrDeny> users = new ArrayList<GrantOrDeny>();
		List<GrantOrDeny> groups = new ArrayList<GrantOrDeny>();
		collectPerms(r, cpi.grantedWith, true, groups, users);
		collectPerms(r, cpi.deniedWith, false, groups, users);
		if (groups.size() == 0 && users.size() == 0) return inherit;
		List<GrantOrDeny> rslt = new ArrayList<GrantOrDeny>(users);
		rslt.addAll(groups); // user entries come before group entries, then inherited ones
		rslt.addAll(inherit);
		return rslt;
	}

	/**
	 * Each object of r under any of the given properties becomes an entry with the given grant
	 * flag; objects are cast to Resource, so a literal object would fail.
	 */
	private void collectPerms(Resource r,
			Collection<Property> grantOrDeniedWith, boolean granted,
			List<GrantOrDeny> groups, List<GrantOrDeny> users) {
			for (Property grantOrDeniedWithP : grantOrDeniedWith) {
				StmtIterator si = sourcePermissionsModel.listStatements(r,
						grantOrDeniedWithP, (RDFNode) null);
				while (si.hasNext()) {
					Resource uOrG = (Resource) si.next().getObject();
					if (this.groups.contains(uOrG))
						groups.add(new GrantOrDenyGroup(granted, uOrG));
					else
						users.add(new GrantOrDenyUser(granted, uOrG));
				}
			}
	}

	/**
	 * Commits the computed permissions
	 */
	private void commit() {
		view.commit();

	}

	/**
	 * Computes the permissions of a user, reusing those of a generic user
	 * with the same groups if there is one
	 * @param user
	 */
	private void computePermissionsForUser(Resource user) {
		// Refreshes the view first, so memberships added since the last computation are seen.
		view.update();
		// A user with no hasRole or memberOf statement gets no computed permissions.
		if (!collectGroupMembership(user).entrySet().iterator().hasNext())
			return;
		// Only one key exists because the lookup is restricted to this user.
		final UsersAndGroups uAndG = UsersAndGroups.fromUserToGroupsEntry(collectGroupMembership(user)
				.entrySet().iterator().next());
		// The lookup uses set equality, so the same groups in any order find the same generic
		// user.
		final Resource genericUser = groups2genericUser.get(uAndG.groups());
		if (genericUser == null) {
			// A user who needs new permissions
			synchronized (this) {
				// This user becomes the generic user for its group set and is evaluated against
				// every leaf item.
				groups2genericUser.put(uAndG.groups(), uAndG.user());
				users.add(uAndG);
				// add this user for all the leaf items
				for (Resource ci : leafControlledItems) {
					updateUser(ci, uAndG);
				}

			}

		} else {
			// A user whose permissions are already known
			otherGenericUsers.add(user);
			synchronized (this) {
				// Copies come from triples already in the computed results model, so the generic
				// user must have been evaluated before.
				copyPerms(genericUser.inModel(computedResultsModel),
						user);
			}
		}
	}

	/**
	 * Just duplicate statements
	 * 
	 * @param genericUser
	 * @param user
	 */
	private void copyPerms(Resource genericUser, Resource user) {
		// Copies every statement with the generic user as subject, across all items.
		StmtIterator si = genericUser.listProperties();
		while (si.hasNext()) {
			Statement s = si.next();
			computedResultsModel.add(user, s.getPredicate(), s.getObject());
		}
	}

	/**
	 * Moves each entry into nonGenericUser2Groups and removes it through the iterator, so the
	 * caller's map ends up empty.
	 */
	private void findNonGenericUsers(Map<Resource, Set<Resource>> groupMembership) {
		for (Iterator<Resource> usersIt = groupMembership.keySet()
				.iterator(); usersIt.hasNext();) {
			final Resource uOrG = usersIt.next();
			nonGenericUser2Groups.put(uOrG, groupMembership.get(uOrG));
			usersIt.remove();
		}
	}

	/**
	 * @throws PermissionsException
	 */
	private List<GrantOrDeny> inheritance(Resource r,
			Map<Resource, List<GrantOrDeny>> map) throws PermissionsException {
		List<GrantOrDeny> rslt;
		// don't propagate for the workspace
		if (r.equals(UsersVocab.theWorkspace)) return EmptyList;
		// A file or folder inherits from the single subject that contains it; an item with no
		// container is treated as a graph and inherits from its file.
		StmtIterator si = itemsModel.listStatements(null,
				UsersVocab.contains, r);
		if (!si.hasNext()) {
			rslt = inheritanceForGraph(r, map);
		} else {
			final Resource parent = si.next().getSubject();
			rslt = map.get(parent);
			// A second container is an error, and so is a parent without a list, which happens if
			// a child is reached before its parent.
			if (si.hasNext())
				throw new PermissionsException(
						"TopBraid permission system error - two parents found.",
						r, parent);
			if (rslt == null)
				throw new PermissionsException(
						"TopBraid permission system error - no result for parent found.",
						r, parent);
		}
		return rslt;
	}

	/**
	 * @throws PermissionsException
	 */
	private List<GrantOrDeny> inheritanceForGraph(final Resource r,
			Map<Resource, List<GrantOrDeny>> map) throws PermissionsException {
		// Finds the files whose containsGraph points at r and returns the chosen file's list; zero
		// files, or no list for the chosen file, throws.
		final List<Resource> files = new ArrayList<Resource>();
		List<GrantOrDeny> rslt = null;
		Resource fileR = null;
		StmtIterator si = itemsModel.listStatements(null,
				UsersVocab.containsGraph, r);
				while (si.hasNext())
			files.add(si.next().getSubject());
		switch (files.size()) {
		case 0:
			throw new PermissionsException(
					"TopBraid permission system error - no file found.", r);
		case 1:
			fileR = files.get(0);
			rslt = map.get(fileR);
			break;
		default:
			// more than one file has a reference to the graph
			// use the preferred one if possible
			final IFile pref = TB.getFileRegistry().getPreferredFile(
					URI.create(r.getURI()));
			// When several files hold the graph, the registry's preferred file is used if it is
			// among them; otherwise the first file found is used after a warning.
			fileR = WorkspaceGraph.toResource(pref, itemsModel);
			// ensure that this is found.
			if (files.contains(fileR)) {
				rslt = map.get(fileR);
			} else {
				// log and fall back to the first file
				Log
						.logWarning(
								"org.obtefen.server",
								"Unexpected permissions failure concerning: "
										+ r.getURI()
										+ "\nUsers may have different permissions from those expected.",

								null);
				fileR = files.get(0);
				rslt = map.get(fileR);
			}
		}
		if (rslt != null) {
			return rslt;
		} else {
			throw new PermissionsException(
					"TopBraid permission system error - no entry for file found.",
					r, fileR);
		}
	}

	/**
	 * Every subject found with hasRole or memberOf reaches users through nonGenericUser2Groups.
	 */
	private void initializeUserAndGroupInformation() {
		final Map<Resource, Set<Resource>> users2groups = collectGroupMembership();
		findNonGenericUsers(users2groups);
		// remaining entries become generic users
		for (Map.Entry<Resource, Set<Resource>> e : users2groups.entrySet()) {
			otherGenericUsers.add(e.getKey());
			groups2genericUser.put(e.getValue(), e.getKey());
		}
		for (final Map.Entry<Resource, Set<Resource>> e : nonGenericUser2Groups
				.entrySet()) {
			users.add(UsersAndGroups.fromUserToGroupsEntry(e));
		}
		for (final Map.Entry<Set<Resource>, Resource> e : groups2genericUser
				.entrySet()) {
			otherGenericUsers.remove(e.getValue());
			users.add(UsersAndGroups.fromGroupsToUserEntry(e));
		}
	}

	/**
	 * Queries on the Union graph see the triples of both graphs.
	 */
	private Model twoGraphModel(Graph g1, Graph g2) {
		return JenaUtil.createDefaultModel(new Union(g1, g2));
	}

	private void updateAllUsers(Resource controlledItem) {
		for (UsersAndGroups u : users) {
			updateUser(controlledItem, u);
		}
	}

	/**
	 * Visits the container and its descendants, each parent before its children, which inheritance
	 * relies on.
	 */
	private void updatePermissions(final IResource container) {
		if (container.exists()) {
			try {
				container.accept(new IResourceVisitor() {
					public boolean visit(final IResource r) throws CoreException {
						final Resource controlledItem = WorkspaceGraph
								.toResource(r, itemsModel);
						// Resources with no statements in the items model are skipped, along with
						// their children.
						if (!itemsModel.contains(controlledItem, null))
							return false; // not known to the workspace graph
						try {
							addToPermsResourceMap(controlledItem);
							StmtIterator si = itemsModel.listStatements(
									controlledItem,
									UsersVocab.containsGraph, (RDFNode) null);
							// Only the first graph of a file is considered, and it becomes a leaf
							// only when this resource is the registry's preferred file for it, so
							// a graph held by several files is evaluated once.
							if (si.hasNext()) {
								final Resource graphName = si.next()
										.getResource();
								if (TB.getFileRegistry().getPreferredFile(
										new URI(graphName.getURI())).equals(r))
									addToPermsLeafMap(graphName);
							}
						} catch (PermissionsException e) {
							// Any PermissionsException skips the resource and its subtree; the
							// warning is left out only for the configCopy problem resource.
							if (!e
									.problem.getURI()
									.equals(
											"http://server.obtefen.org/2009/permissions?type=configCopy")) {
								Log
										.logWarning(
												"org.obtefen.server",
												"Permissions problem, possibly resources being changed during computation",
												e);
							}
							// ignore resource for further updating
							return false;
						} catch (URISyntaxException e) {
							// surprising and ignored
							Log.logWarning("org.obtefen.server",
									"Ignoring surprising URI syntax problem for "
											+ r.toString(), e);
						}
						return true;
					}
				});
			} catch (CoreException e) {
				// A failure raised by the walk ends it for this container, after a warning.
				Log.logWarning("org.obtefen.server",
						"Problem during permissions calculation for "
								+ container.getFullPath().toOSString(), e);
			}
		}
	}

	private void updateUser(Resource controlledItem, UsersAndGroups u) {
		// Remove existing permissions for this controlled item
		dbgPrint("updateUser " + u.user().getLocalName());
		// Removes every existing triple of this user on the item first, so a permission that is
		// now denied disappears, then re-evaluates each computed permission from the leaf list.
		JenaUtil
				.removeAll(computedResultsModel, u.user(), null, controlledItem);
		for (ComputedPermissionInfo cpi : perms.keySet()) {
			updateUser(u, cpi.computedPermission, controlledItem, leafs.get(cpi)
					.get(controlledItem));
		}

	}

	private void updateUser(UsersAndGroups u, Property computedPermission,
			Resource controlledItem, List<GrantOrDeny> declaredPermissions) {

		// An item without a leaf list gets no triple for this user; the exception is only logged,
		// not thrown.
		if (declaredPermissions == null) {
			dbgPrint("warning updateUser");
			PermissionDeniedException e = new PermissionDeniedException(
					"Permissions not found");
			Log.logWarning("org.obtefen.server",
					"Resource without any permissions: "
							+ controlledItem.getURI(), e);

			return;
		}
		// Entries are scanned in list order. Example: for bob, a member of editors, the list [deny
		// bob, grant editors] stops at the deny and adds nothing; when no entry matches, nothing
		// is added either.
		for (GrantOrDeny gd : declaredPermissions) {
			if (!gd.matches(u)) continue;
			if (gd.grant) addComputedPermission(u.user(), computedPermission,
					controlledItem);
			// the first matching entry decides whether to grant or deny
			return;
		}
	}

	private void dbgPrint(String msg) {
	}
}
