/*
 * Stand-in for the maker's workspace file registry (behind org.topbraid.core.TB.getFileRegistry(); the
 * maker's library is not available): scans the host workspace for RDF files (.n3, .ttl, .nt, .owl, .rdf,
 * .rdfs; folders starting with "." are skipped) and reads the base URI of each: the first-lines comment
 * "# baseURI: <uri>" that IO.write puts there, else the URI of the file's owl:Ontology. The file
 * refreshed last is the preferred file of its base URI. Follows the workspace's POST_CHANGE events.
 */
package org.topbraid.core.registry.impl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.topbraid.core.registry.IFileRegistry;
import org.topbraid.core.registry.IFileRegistryListener;
import org.topbraid.eclipsex.log.Log;

public class FileRegistry implements IFileRegistry {

	/** The comment line that names a file's base URI. */
	public static final String BASE_URI_HEADER = "# baseURI:";

	private static final List<String> EXTENSIONS = Arrays.asList("n3", "ttl", "nt", "owl", "rdf", "rdfs");

	private final Map<IFile, URI> uris = new HashMap<IFile, URI>();

	/** The files of each base URI; the last one is the preferred file. */
	private final Map<URI, List<IFile>> files = new HashMap<URI, List<IFile>>();

	private final List<IFileRegistryListener> listeners = new CopyOnWriteArrayList<IFileRegistryListener>();

	public FileRegistry() {
		try {
			ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceVisitor() {
				public boolean visit(IResource resource) {
					if (resource instanceof IFile) {
						IFile file = (IFile) resource;
						if (isModelFile(file)) {
							attach(file, readBaseURI(file), new ArrayList<Runnable>());
						}
						return false;
					}
					return !resource.getName().startsWith(".");
				}
			});
		} catch (CoreException e) {
			Log.logError("org.topbraid.core", "Could not scan the workspace for RDF files", e);
		}
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
			public void resourceChanged(IResourceChangeEvent event) {
				try {
					event.getDelta().accept(new IResourceDeltaVisitor() {
						public boolean visit(IResourceDelta delta) {
							IResource resource = delta.getResource();
							if (delta.getKind() == IResourceDelta.REMOVED) {
								unregisterUnder(resource);
								return false;
							}
							if (resource instanceof IFile && isModelFile((IFile) resource)) {
								refresh((IFile) resource);
							}
							return true;
						}
					});
				} catch (CoreException e) {
					Log.logError("org.topbraid.core", "Could not follow a workspace change", e);
				}
			}
		}, IResourceChangeEvent.POST_CHANGE);
	}

	/**
	 * @return the Jena language to read a file of this name in
	 */
	public static String language(String fileName) {
		String name = fileName.toLowerCase();
		if (name.endsWith(".n3") || name.endsWith(".ttl")) {
			return "TURTLE";
		}
		if (name.endsWith(".nt")) {
			return "N-TRIPLE";
		}
		return "RDF/XML";
	}

	public boolean isModelFile(IFile file) {
		String extension = file.getFileExtension();
		return extension != null && EXTENSIONS.contains(extension.toLowerCase());
	}

	public synchronized IFile getPreferredFile(URI baseURI) {
		List<IFile> list = files.get(baseURI);
		return list == null ? null : list.get(list.size() - 1);
	}

	public URI getBaseURI(IFile file) {
		synchronized (this) {
			URI uri = uris.get(file);
			if (uri != null || !isModelFile(file) || !file.exists()) {
				return uri;
			}
		}
		refresh(file);
		synchronized (this) {
			return uris.get(file);
		}
	}

	/** Adds the listener and tells it of the files already known (the scan ran before it came). */
	public void addListener(IFileRegistryListener listener) {
		List<IFile> known;
		synchronized (this) {
			listeners.add(listener);
			known = new ArrayList<IFile>(uris.keySet());
		}
		for (IFile file : known) {
			listener.fileAdded(file);
		}
	}

	public void refresh(IFile file) {
		URI uri = file.exists() && isModelFile(file) ? readBaseURI(file) : null;
		List<Runnable> events = new ArrayList<Runnable>();
		synchronized (this) {
			URI old = uris.get(file);
			if (old == null) {
				if (attach(file, uri, events)) {
					events.add(() -> fire(l -> l.fileAdded(file)));
				}
			} else if (uri == null) {
				remove(file, events);
			} else if (!old.equals(uri)) {
				boolean wasPreferred = detach(file, old, events);
				attach(file, uri, events);
				events.add(() -> fire(l -> l.fileChanged(file, old, wasPreferred)));
			} else {
				IFile preferred = getPreferredFile(uri);
				if (preferred != file) {
					List<IFile> list = files.get(uri);
					list.remove(file);
					list.add(file);
					events.add(() -> fire(l -> l.uriChanged(uri, preferred)));
				}
			}
		}
		run(events);
	}

	public void unregister(IFile file) {
		List<Runnable> events = new ArrayList<Runnable>();
		synchronized (this) {
			if (uris.containsKey(file)) {
				remove(file, events);
			}
		}
		run(events);
	}

	/** Unregisters the file, or the files in the folder. */
	private void unregisterUnder(IResource resource) {
		String folder = resource.getFullPath().toString() + "/";
		List<IFile> gone = new ArrayList<IFile>();
		synchronized (this) {
			for (IFile file : uris.keySet()) {
				if (file.equals(resource) || file.getFullPath().toString().startsWith(folder)) {
					gone.add(file);
				}
			}
		}
		for (IFile file : gone) {
			unregister(file);
		}
	}

	/** Makes the file the preferred file of the URI (nothing if the URI is null). */
	private boolean attach(IFile file, URI uri, List<Runnable> events) {
		if (uri == null) {
			return false;
		}
		uris.put(file, uri);
		List<IFile> list = files.get(uri);
		if (list == null) {
			list = new ArrayList<IFile>();
			files.put(uri, list);
			events.add(() -> fire(l -> l.uriAdded(uri)));
		} else {
			IFile old = list.get(list.size() - 1);
			events.add(() -> fire(l -> l.uriChanged(uri, old)));
		}
		list.add(file);
		return true;
	}

	/** @return whether the file was the preferred file of the URI */
	private boolean detach(IFile file, URI uri, List<Runnable> events) {
		uris.remove(file);
		List<IFile> list = files.get(uri);
		boolean wasPreferred = list.get(list.size() - 1) == file;
		list.remove(file);
		if (list.isEmpty()) {
			files.remove(uri);
			events.add(() -> fire(l -> l.uriRemoved(uri, file)));
		} else if (wasPreferred) {
			events.add(() -> fire(l -> l.uriChanged(uri, file)));
		}
		return wasPreferred;
	}

	private void remove(IFile file, List<Runnable> events) {
		URI old = uris.get(file);
		boolean wasPreferred = detach(file, old, events);
		events.add(0, () -> fire(l -> l.fileRemoved(file, old, wasPreferred)));
	}

	private interface Event {
		void tell(IFileRegistryListener listener);
	}

	private void fire(Event event) {
		for (IFileRegistryListener listener : listeners) {
			event.tell(listener);
		}
	}

	/** Tells the listeners, outside the lock. */
	private static void run(List<Runnable> events) {
		for (Runnable event : events) {
			event.run();
		}
	}

	private static URI readBaseURI(IFile file) {
		File javaFile = file.getLocation().toFile();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(javaFile), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = reader.readLine()) != null && (line.startsWith("#") || line.trim().isEmpty())) {
					if (line.startsWith(BASE_URI_HEADER)) {
						return new URI(line.substring(BASE_URI_HEADER.length()).trim());
					}
				}
			} finally {
				reader.close();
			}
			Model model = ModelFactory.createDefaultModel();
			InputStream in = new FileInputStream(javaFile);
			try {
				model.read(in, javaFile.toURI().toString(), language(file.getName()));
			} finally {
				in.close();
			}
			ResIterator it = model.listSubjectsWithProperty(RDF.type, OWL.Ontology);
			while (it.hasNext()) {
				Resource ontology = it.next();
				if (ontology.isURIResource()) {
					return new URI(ontology.getURI());
				}
			}
		} catch (Exception e) {
			Log.logWarning("org.topbraid.core", "Could not read the base URI of " + file.getFullPath(), e);
		}
		return null;
	}
}
