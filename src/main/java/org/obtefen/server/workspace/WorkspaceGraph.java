package org.obtefen.server.workspace;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.topbraid.core.TB;
import org.topbraid.core.registry.IFileRegistryListener;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.javax.util.Procrastinator;
import org.topbraid.jenax.model.JenaUtil;
import org.obtefen.server.users.ComputePermissions;
import org.obtefen.server.users.ViewOfLinkedCollectionOfGraphs;

/**
 * This class maintains a Jena model that is a copy of the structure of the resources in the 
 * workspace.
 */
public class WorkspaceGraph implements IFileRegistryListener {
	
	public static int ABITOFTIME = 500 /*ms*/;  // should perhaps be configurable
	
	/**
	 * Returns the RDF node that denotes an IResource.
	 * Note that RDF naming conventions do not circumscribe the possibilities here.
	 *
	 * @param f a non-null IResource
	 * @param model a non-null Model that is needed so that we don't end up creating nodes in the workspace graph itself;
	 *              they seem to end up as bNodes.
	 * @return the RDF node 
	 */
	
	public static Resource toResource(IResource f, Model model) {
		// The root gets a fixed node because getURI gives it no defined value.
		if (f instanceof IWorkspaceRoot) {
			// The workspace has to be a seperate entity - to be able to hold the complete statement about all the topbraid live graphs.
			return UsersVocab.theWorkspace.inModel(model);
		}
		return model.createResource(getURI(f).toString());
	}
	
	/**
	 * This get something that looks like what it would be if we are purists about the URI. It might not resolve.
	 * @param f must be non-null and not a IWorkspaceRoot
	 * @return its URI in the Workspace. Do not map to diskspace.
	 */
	private static URI getURI(IResource f) {
		if (f instanceof IWorkspaceRoot) {
			return f.getLocationURI();  // unspecified - who knows what this will do - don't use ever.
		}
		URI root = ResourcesPlugin.getWorkspace().getRoot().getLocationURI();
		try {
			// The workspace-relative path is appended to the root location's path. For example,
			// root path /data/ws and full path /proj/a.ttl give /data/ws/proj/a.ttl, keeping the
			// root's scheme and authority.
			return new URI(root.getScheme(), root.getAuthority(), root.getPath()+f.getFullPath(), root.getQuery(), root.getFragment());
		} catch (URISyntaxException e) {
			Log.logWarning("org.obtefen.server", "Unexpected URI syntax error", e);
			throw new RuntimeException(e);
		}
	}
	
	// Queue containing all of the projects that we have found dirty but have not yet updated the 
	// graph for. Is emptied by the delayed commit.
	private final Queue<IProject> changedProjects = new ConcurrentLinkedQueue<IProject>();
	
	private final Procrastinator commitLater = new Procrastinator(new Runnable() {
		public void run() {
			view.commit();
			// TODO: lock very tight???
			while (true) {
				// Drains the queue and recomputes permissions once per queued project. It returns
				// only when the queue is empty.
				IProject p = changedProjects.poll();
				if (p==null)return;
				ComputePermissions.recomputePermissions();
			}
		}
	}, ABITOFTIME);

	private final Model workspaceGraph;
	private final ViewOfLinkedCollectionOfGraphs view;

	public WorkspaceGraph(ViewOfLinkedCollectionOfGraphs viewForWorkspace) {
		workspaceGraph = JenaUtil.createDefaultModel(viewForWorkspace.readWrite());
		view = viewForWorkspace;
        // Seeds the management graph's own containment under the workspace before any file events
        // arrive.
        workspaceGraph.add(UsersVocab.AllManagementInformation, UsersVocab.isContainedBy, UsersVocab.theWorkspace);
        workspaceGraph.add(UsersVocab.theWorkspace, UsersVocab.contains, UsersVocab.AllManagementInformation);
        // Indicate that the Management Graph itself is contained within itself (self-reference)
		workspaceGraph.add(UsersVocab.AllManagementInformation, UsersVocab.containsGraph, UsersVocab.AllManagementInformation);
        // TOOPTIMIZE: consider not adding as listener if still doing the original population. Separate adds?
		TB.getFileRegistry().addListener(this);
        view.commit();
	}

	/*
	 * These next few methods deal with the changing structure of the filesystem
	 */
	
	@Override
	synchronized public void fileAdded(IFile f) {
		URI baseURI = TB.getFileRegistry().getBaseURI(f);
		// Reference comparison. Only the registry's preferred file for a base URI gets recorded,
		// so a graph is never linked to several files at once.
		if( f != TB.getFileRegistry().getPreferredFile(baseURI) ) {
			// skip files that are not the preferred file for their base URI
			return;
		}
		Resource graphURI = toResource(baseURI);
		workspaceGraph
		    .add(addResourceToModel(f),UsersVocab.containsGraph, graphURI)
		    .add(graphURI, RDF.type, UsersVocab.Graph)
			.add(graphURI, UsersVocab.baseURI, baseURI.toString(), XSDDatatype.XSDanyURI);			
		commitInABit(f);
	}

	@Override
	synchronized public void fileChanged(IFile f, URI oldURI, boolean wasPreferred) {
		if(wasPreferred)
			workspaceGraph.remove(toResource(f), UsersVocab.containsGraph, toResource(oldURI));
		// If the file is no longer preferred, fileAdded returns without re-adding it.
		fileAdded(f);
		commitInABit(f);
	}

	@Override
	public void fileRemoved(IFile f, URI oldURI, boolean wasPreferred) {
		remove(f);
		commitInABit(f);
	}
	
	@Override
	public void uriAdded(URI u) {
		// ok to do
		// with a preferred file being chosen, we wait untill we get the file 
	}

	@Override
	public void uriChanged(URI u, IFile oldPreferredFile) {
		fileAdded(TB.getFileRegistry().getPreferredFile(u));
	}

	@Override
	synchronized public void uriRemoved(URI u, IFile oldFile) {
		// Only the type and baseURI statements go. The containsGraph edges pointing here stay
		// until the file's own node is removed.
		Resource namedGraph = toResource(u);
		workspaceGraph
			.remove(namedGraph, RDF.type, UsersVocab.Graph)
			.removeAll(namedGraph, UsersVocab.baseURI, null);
		commitInABit(oldFile);
	}

	/**
	 * Adds information about the single resource, and its missing ancestors, to the workspace graph.
	 * We assume: we are not inside a transaction, locks, etc. It's up to the caller to manage this.
	 * TODO: need to throw out (a) where this is called from and (b) this method
	 * @param f
	 * @return the RDFNode representing the Resource
	 */
	private synchronized Resource addResourceToModel(IResource f) {
		Resource r = toResource(f);
		if (f instanceof IWorkspaceRoot) {
			return r;
		}
		// An existing incoming contains edge means this resource and all its ancestors are already
		// recorded, so the walk up stops here. Otherwise it climbs until the workspace root at
		// 168.
		if (!workspaceGraph.contains(null, UsersVocab.contains, r)) {
			Resource parent = addResourceToModel(f.getParent());
			workspaceGraph.add(parent,UsersVocab.contains,r);
			workspaceGraph.add(r, UsersVocab.isContainedBy, parent);
			workspaceGraph.add(r, RDF.type, classOf(f));
		}
		return r;
	}

	/**
	 * IProject and IFolder are tested before IContainer because both are also containers and would
	 * otherwise be typed Container.
	 */
	private Resource classOf(IResource f) {
		if (f instanceof IFile) {
			return UsersVocab.File;
		} else if (f instanceof IProject) {
			return UsersVocab.Project;
		}else if (f instanceof IFolder) {
			return UsersVocab.Folder;
		} else if (f instanceof IWorkspaceRoot) {
			return UsersVocab.Workspace;
		} else if (f instanceof IContainer) {
			return UsersVocab.Container;
		}
		return RDFS.Class;
	}

	private void commitInABit(IFile f) {
		IProject p = f.getProject();
		if (p!=null) {
			// Avoids queuing a project again while it still waits for the delayed commit.
			if (!changedProjects.contains(p)) changedProjects.add(p);
		}
		commitLater.doItLater();
	}

	private boolean isNonEmpty(IContainer parent) {
		if (parent==null || !parent.isAccessible()) return false;
		try {
			return parent.members().length>0;
		} catch (CoreException e) {
			// If the members cannot be listed, an accessible parent counts as non-empty and is
			// kept.
			return parent.isAccessible();
		}
	}

	private synchronized void remove(IResource f) {
		Resource resource = toResource(f);
		// Drops every statement with this node as subject or object, including both directions of
		// its containment edges.
		workspaceGraph.removeAll(resource, null, null).removeAll(null, null, resource);
		IContainer parent = f.getParent();
		if (parent==null) return;
		// Walks upward, removing ancestors left with no members. It stops when getParent gives
		// null.
		if (!isNonEmpty(parent)) {
			remove(parent);
		}
	}

	/**
	 * run in a small mutual exclusion, just to avoid the chance that we granularize above this level
	 * and miss it.
	 */
	private synchronized Resource toResource(IResource f) {
		return toResource(f, workspaceGraph);
	}
	
	/**
	 * run in a small mutual exclusion, just to avoid the chance that we granularize above this level
	 * and miss it.
	 */
	private synchronized Resource toResource(URI baseURI) {
		// Graph nodes are named by base URI, unlike file nodes, which are named by workspace
		// location.
		return workspaceGraph.createResource(baseURI.toString());
	}
}
