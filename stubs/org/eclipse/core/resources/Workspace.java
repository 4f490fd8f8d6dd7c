/*
 * Stand-in for Eclipse's workspace (org.eclipse.core.resources; no Eclipse jar is used): the workspace
 * on plain folders. The root is the folder in system property osgi.instance.area (default "workspace");
 * a project is a folder in it (names starting with "." are skipped); location = root + full path.
 * Nothing of the disk is mirrored: every call reads the disk. Handles are interned, one per type and
 * full path. Only the paths seen so far are kept, so that refreshLocal can report files gone since as
 * REMOVED; deletes report REMOVED, creates ADDED, setContents CHANGED, to POST_CHANGE listeners.
 */
package org.eclipse.core.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

final class Workspace implements IWorkspace {

	private static Workspace instance;

	static synchronized Workspace get() {
		if (instance == null) {
			instance = new Workspace(new File(System.getProperty("osgi.instance.area", "workspace")));
		}
		return instance;
	}

	private final IPath rootLocation;
	private final Root root;
	private final Map<String, Resource> handles = new ConcurrentHashMap<String, Resource>();
	private final Set<Resource> known = new HashSet<Resource>();
	private final Set<String> closedProjects = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final List<IResourceChangeListener> listeners = new CopyOnWriteArrayList<IResourceChangeListener>();

	private Workspace(File dir) {
		File abs = dir.toPath().toAbsolutePath().normalize().toFile();
		abs.mkdirs();
		rootLocation = new Path(abs.getPath());
		root = new Root(this);
	}

	public IWorkspaceRoot getRoot() {
		return root;
	}

	public void addResourceChangeListener(IResourceChangeListener listener, int eventMask) {
		if ((eventMask & IResourceChangeEvent.POST_CHANGE) != 0) {
			listeners.add(listener);
		}
	}

	// ---- handles

	Project project(String name) {
		IPath path = Path.ROOT.append(name);
		return (Project) handles.computeIfAbsent("P" + path, k -> new Project(this, path));
	}

	Folder folder(IPath path) {
		return (Folder) handles.computeIfAbsent("F" + path, k -> new Folder(this, path));
	}

	FileResource file(IPath path) {
		return (FileResource) handles.computeIfAbsent("L" + path, k -> new FileResource(this, path));
	}

	/** The container at the path: the root, a project or a folder. */
	Container container(IPath path) {
		return path.segmentCount() == 0 ? root : path.segmentCount() == 1 ? project(path.segment(0)) : folder(path);
	}

	// ---- changes

	private static CoreException error(String message, Throwable t) {
		return new CoreException(new Status(IStatus.ERROR, "org.eclipse.core.resources", message, t));
	}

	private void remember(Resource r) {
		synchronized (known) {
			known.add(r);
		}
	}

	private static boolean isUnder(IPath path, IPath top, int depth) {
		int extra = path.segmentCount() - top.segmentCount();
		if (extra < 0 || (depth == IResource.DEPTH_ZERO && extra > 0) || (depth == IResource.DEPTH_ONE && extra > 1)) {
			return false;
		}
		return path.removeLastSegments(extra).equals(top);
	}

	/** Forgets the known resources under top (to depth) that are gone from the disk, and returns them. */
	private List<Resource> forgetGone(Resource top, int depth) {
		List<Resource> gone = new ArrayList<Resource>();
		synchronized (known) {
			for (Resource r : known) {
				if (isUnder(r.path, top.path, depth) && !r.onDisk()) {
					gone.add(r);
				}
			}
			known.removeAll(gone);
		}
		return gone;
	}

	/**
	 * Reports only removals: resources newly found on disk are remembered but get no ADDED delta,
	 * unlike Eclipse, whose refresh also reports added resources.
	 */
	void refresh(Resource r, int depth) throws CoreException {
		List<Resource> gone = forgetGone(r, depth);
		rememberAll(r, depth);
		fire(IResourceDelta.REMOVED, gone);
	}

	private void rememberAll(Resource r, int depth) throws CoreException {
		if (r.onDisk()) {
			remember(r);
			if (depth != IResource.DEPTH_ZERO && r instanceof Container && r.isAccessible()) {
				for (IResource m : ((Container) r).members()) {
					rememberAll((Resource) m, depth == IResource.DEPTH_ONE ? IResource.DEPTH_ZERO : depth);
				}
			}
		}
	}

	void delete(Resource r) throws CoreException {
		deleteTree(r.file());
		if (r.file().exists()) {
			throw error("Could not delete " + r.file(), null);
		}
		forgetGone(r, IResource.DEPTH_INFINITE);
		fire(IResourceDelta.REMOVED, Collections.singletonList(r));
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	void created(Resource r) {
		remember(r);
		fire(IResourceDelta.ADDED, Collections.singletonList(r));
	}

	/** Sends listeners one POST_CHANGE event whose delta tree leads from the root to the resources. */
	void fire(int kind, List<Resource> resources) {
		if (resources.isEmpty() || listeners.isEmpty()) {
			return;
		}
		final Delta top = new Delta(root);
		for (Resource r : resources) {
			Delta d = top;
			int n = r.path.segmentCount();
			for (int i = 1; i <= n; i++) {
				Resource h = i == n ? r : container(r.path.removeLastSegments(n - i));
				Delta child = null;
				for (Delta c : d.children) {
					if (c.resource == h) {
						child = c;
					}
				}
				if (child == null) {
					child = new Delta(h);
					d.children.add(child);
				}
				d = child;
			}
			d.kind = kind;
		}
		IResourceChangeEvent event = new IResourceChangeEvent() {
			public IResourceDelta getDelta() {
				return top;
			}
		};
		for (IResourceChangeListener l : listeners) {
			try {
				l.resourceChanged(event);
			} catch (RuntimeException e) {
				System.err.println("ERROR [org.eclipse.core.resources] resource change listener failed:");
				e.printStackTrace();
			}
		}
	}

	private static final class Delta implements IResourceDelta {
		final Resource resource;
		int kind = CHANGED;
		final List<Delta> children = new ArrayList<Delta>();

		Delta(Resource resource) {
			this.resource = resource;
		}

		public int getKind() {
			return kind;
		}

		public IResource getResource() {
			return resource;
		}

		public void accept(IResourceDeltaVisitor visitor) throws CoreException {
			if (visitor.visit(this)) {
				for (Delta c : children) {
					c.accept(visitor);
				}
			}
		}
	}

	// ---- resources

	abstract static class Resource implements IResource {
		final Workspace ws;
		final IPath path;

		Resource(Workspace ws, IPath path) {
			this.ws = ws;
			this.path = path;
		}

		File file() {
			return getLocation().toFile();
		}

		/** Whether the disk has it, of the right kind. */
		abstract boolean onDisk();

		public boolean exists() {
			return onDisk() && (path.segmentCount() < 2 || ws.project(path.segment(0)).isOpen());
		}

		public boolean isAccessible() {
			return exists();
		}

		public String getName() {
			return path.segmentCount() == 0 ? "" : path.lastSegment();
		}

		public String getFileExtension() {
			int dot = getName().lastIndexOf('.');
			return dot < 0 ? null : getName().substring(dot + 1);
		}

		public IPath getFullPath() {
			return path;
		}

		public IPath getLocation() {
			return ws.rootLocation.append(path);
		}

		public URI getLocationURI() {
			try {
				return new URI("file", null, getLocation().toString(), null);
			} catch (URISyntaxException e) {
				throw new IllegalStateException(e);
			}
		}

		public IContainer getParent() {
			return path.segmentCount() == 0 ? null : ws.container(path.removeLastSegments(1));
		}

		public IProject getProject() {
			return path.segmentCount() == 0 ? null : ws.project(path.segment(0));
		}

		public void accept(IResourceVisitor visitor) throws CoreException {
			if (visitor.visit(this) && this instanceof Container && isAccessible()) {
				for (IResource m : ((Container) this).members()) {
					m.accept(visitor);
				}
			}
		}

		public void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException {
			ws.refresh(this, depth);
		}

		public void delete(boolean force, IProgressMonitor monitor) throws CoreException {
			ws.delete(this);
		}

		public long getLocalTimeStamp() {
			File f = file();
			return f.exists() ? f.lastModified() : -1;
		}

		public boolean isSynchronized(int depth) {
			return true;
		}
	}

	abstract static class Container extends Resource implements IContainer {

		Container(Workspace ws, IPath path) {
			super(ws, path);
		}

		boolean onDisk() {
			return file().isDirectory();
		}

		public IResource[] members() throws CoreException {
			if (!isAccessible()) {
				throw error("Resource " + path + " is not accessible", null);
			}
			String[] names = file().list();
			if (names == null) {
				throw error("Cannot list " + file(), null);
			}
			Arrays.sort(names);
			List<IResource> members = new ArrayList<IResource>();
			for (String name : names) {
				IPath p = path.append(name);
				Resource r;
				if (path.segmentCount() == 0) {
					if (name.startsWith(".") || !new File(file(), name).isDirectory()) {
						continue;
					}
					r = ws.project(name);
				} else {
					r = new File(file(), name).isDirectory() ? ws.folder(p) : ws.file(p);
				}
				ws.remember(r);
				members.add(r);
			}
			return members.toArray(new IResource[members.size()]);
		}

		public IFolder getFolder(IPath p) {
			return ws.folder(path.append(p));
		}

		public IFolder getFolder(String name) {
			return ws.folder(path.append(name));
		}

		public IFile getFile(String name) {
			return ws.file(path.append(name));
		}
	}

	static final class Root extends Container implements IWorkspaceRoot {

		Root(Workspace ws) {
			super(ws, Path.ROOT);
		}

		@Override
		public boolean exists() {
			return true;
		}

		public IProject getProject(String name) {
			return ws.project(name);
		}

		public IProject[] getProjects() {
			try {
				IResource[] members = members();
				return Arrays.copyOf(members, members.length, IProject[].class);
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String toString() {
			return "R/";
		}
	}

	static final class Project extends Container implements IProject {

		Project(Workspace ws, IPath path) {
			super(ws, path);
		}

		@Override
		public boolean isAccessible() {
			return isOpen();
		}

		public boolean isOpen() {
			return exists() && !ws.closedProjects.contains(getName());
		}

		/**
		 * Makes only the folder, with any missing parents, unlike Eclipse, which also writes a
		 * .project description file into the new project.
		 */
		public void create(IProgressMonitor monitor) throws CoreException {
			if (!file().mkdirs()) {
				throw error("Cannot create project " + getName(), null);
			}
			ws.closedProjects.remove(getName());
			ws.created(this);
		}

		/**
		 * Only clears the closed mark and does no existence check, unlike Eclipse, which throws a
		 * CoreException when the project does not exist.
		 */
		public void open(IProgressMonitor monitor) throws CoreException {
			ws.closedProjects.remove(getName());
		}

		public void close(IProgressMonitor monitor) throws CoreException {
			ws.closedProjects.add(getName());
		}

		/**
		 * deleteContent is ignored and the folder is always removed, unlike Eclipse, which leaves
		 * a closed project's content on disk when the flag is false.
		 */
		public void delete(boolean deleteContent, boolean force, IProgressMonitor monitor) throws CoreException {
			delete(force, monitor);
		}

		@Override
		public void delete(boolean force, IProgressMonitor monitor) throws CoreException {
			ws.delete(this);
			ws.closedProjects.remove(getName());
		}

		@Override
		public String toString() {
			return "P" + path;
		}
	}

	static final class Folder extends Container implements IFolder {

		Folder(Workspace ws, IPath path) {
			super(ws, path);
		}

		public void create(boolean force, boolean local, IProgressMonitor monitor) throws CoreException {
			if (!file().mkdir()) {
				throw error("Cannot create folder " + path, null);
			}
			ws.created(this);
		}

		public void delete(boolean force, boolean keepHistory, IProgressMonitor monitor) throws CoreException {
			ws.delete(this);
		}

		@Override
		public String toString() {
			return "F" + path;
		}
	}

	static final class FileResource extends Resource implements IFile {

		FileResource(Workspace ws, IPath path) {
			super(ws, path);
		}

		boolean onDisk() {
			return file().isFile();
		}

		public InputStream getContents() throws CoreException {
			try {
				return new FileInputStream(file());
			} catch (IOException e) {
				throw error("Cannot read " + path, e);
			}
		}

		/**
		 * updateFlags are ignored, and a file that does not exist yet is written and reported as
		 * CHANGED, unlike Eclipse, which throws a CoreException when the file does not exist.
		 */
		public void setContents(InputStream source, int updateFlags, IProgressMonitor monitor) throws CoreException {
			write(source);
			ws.remember(this);
			ws.fire(IResourceDelta.CHANGED, Collections.singletonList(this));
		}

		private void write(InputStream source) throws CoreException {
			try {
				if (source == null) {
					Files.write(file().toPath(), new byte[0]);
				} else {
					try (InputStream in = source) {
						Files.copy(in, file().toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} catch (IOException e) {
				throw error("Cannot write " + path, e);
			}
		}

		@Override
		public String toString() {
			return "L" + path;
		}
	}
}
