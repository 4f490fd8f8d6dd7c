/*
 * Stand-in for the maker's org.topbraid.core.io.IO (the maker's library is not available): loads the
 * shared graph of a base URI once (from its preferred file in the workspace, else from the Web) into
 * TB.getGraphRegistry(), follows owl:imports, makes private copies and writes Turtle files.
 */
package org.topbraid.core.io;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.vocabulary.OWL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.topbraid.core.TB;
import org.topbraid.core.registry.RDFModelFactory;
import org.topbraid.core.registry.impl.AbstractGraphRegistry;
import org.topbraid.core.registry.impl.FileRegistry;

public class IO {

	/** One lock per base URI, so that a graph is read once. */
	private static final ConcurrentMap<URI, Object> locks = new ConcurrentHashMap<URI, Object>();

	static {
		// ARQ's Turtle reader rejects a base URI with upper case in its host, such as the server's
		// own temporary graphs "http://TempSMSession-..."; read any base URI as Jena's own readers do
		org.openjena.riot.system.IRIResolver.suppressExceptions();
	}

	public static Graph load(URI baseURI) throws IOException {
		return load(baseURI, (IFile) null, null);
	}

	/**
	 * @param file the file to read if the graph is not loaded yet; null for the preferred file
	 * @return the shared graph of the base URI, read if not registered
	 */
	public static Graph load(URI baseURI, IFile file, IProgressMonitor monitor) throws IOException {
		AbstractGraphRegistry registry = TB.getGraphRegistry();
		Object lock = locks.computeIfAbsent(baseURI, k -> new Object());
		synchronized (lock) {
			Graph graph = registry.getBaseGraph(baseURI);
			if (graph == null) {
				graph = read(baseURI, file != null ? file : TB.getFileRegistry().getPreferredFile(baseURI)).getGraph();
				registry.register(baseURI, graph);
			}
			return graph;
		}
	}

	public static <T> T load(URI baseURI, IProgressMonitor monitor, IOHelper<T> helper) throws IOException {
		T loaded = helper.get(baseURI);
		if (loaded == null) {
			loaded = helper.afterload(load(baseURI, null, monitor), baseURI, monitor);
		}
		return loaded;
	}

	/**
	 * Loads the owl:imports of the base model, transitively, through the helper.
	 * @param reached the URIs not to load (again); the loaded ones are added
	 */
	public static void loadImports(Model base, URI baseURI, Set<URI> reached, IOHelper<Model> helper, IProgressMonitor monitor) throws IOException {
		loadImports(base.getGraph(), baseURI, reached, helper, monitor);
	}

	public static void loadImports(Graph base, URI baseURI, Set<URI> reached, IOHelper<?> helper, IProgressMonitor monitor) throws IOException {
		loadImportsOf(base, baseURI, reached, helper, monitor);
	}

	private static <T> void loadImportsOf(Graph graph, URI baseURI, Set<URI> reached, IOHelper<T> helper, IProgressMonitor monitor) throws IOException {
		reached.add(baseURI);
		List<URI> imports = new ArrayList<URI>();
		ExtendedIterator<Triple> it = graph.find(Node.ANY, OWL.imports.asNode(), Node.ANY);
		while (it.hasNext()) {
			Node object = it.next().getObject();
			if (object.isURI()) {
				imports.add(TB.getGraphRegistry().getImportBaseURI(URI.create(object.getURI())));
			}
		}
		for (URI uri : imports) {
			if (!reached.contains(uri) && !RDFModelFactory.get().isIgnoredImport(uri)) {
				loadImportsOf(helper.getGraph(load(uri, monitor, helper)), uri, reached, helper, monitor);
			}
		}
	}

	/**
	 * @return a copy of the shared graph of the base URI
	 */
	public static Model loadPrivateModel(String baseURI) throws IOException {
		Model shared = ModelFactory.createModelForGraph(load(URI.create(baseURI)));
		Model copy = ModelFactory.createDefaultModel();
		copy.setNsPrefixes(shared);
		copy.add(shared);
		return copy;
	}

	/**
	 * Writes the model into the file as Turtle, after a first line "# baseURI: ..." (see FileRegistry).
	 * @param lang "TURTLE" or "TTL"
	 */
	public static void write(IFile file, Model model, String lang, String baseURI) throws IOException, CoreException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write((FileRegistry.BASE_URI_HEADER + " " + baseURI + "\n\n").getBytes(StandardCharsets.UTF_8));
		model.write(bytes, "TTL".equals(lang) ? "TURTLE" : lang);
		File javaFile = file.getLocation().toFile();
		javaFile.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(javaFile);
		try {
			bytes.writeTo(out);
		} finally {
			out.close();
		}
		file.refreshLocal(IResource.DEPTH_ZERO, null);
	}

	/**
	 * %-encodes the text for a URI query (UTF-8).
	 */
	public static String percentEscape(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Model read(URI baseURI, IFile file) throws IOException {
		String uri = baseURI.toString();
		InputStream in = file != null ? new FileInputStream(file.getLocation().toFile()) : new URL(uri).openStream();
		Model model = ModelFactory.createDefaultModel();
		try {
			model.read(in, uri, FileRegistry.language(file != null ? file.getName() : uri));
		} catch (JenaException e) {
			throw new IOException("Could not read " + uri + (file != null ? " from " + file.getFullPath() : ""), e);
		} finally {
			in.close();
		}
		return model;
	}
}
