package org.obtefen.server;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.IOException;
import java.net.URI;

import org.topbraid.core.io.IO;
import org.obtefen.server.handlers.impl.StartApplicationSessionHandler;
import org.obtefen.server.session.ClientApplicationSession;
import org.obtefen.server.session.TBLSessionProvider;

/**
 * The server's settings, kept in the configuration graph of the server project as values of
 * the resource {@link #configuration}. Each property is named after the static field it sets;
 * a field keeps its default where the graph says nothing.
 */
public class ConfigurationParameters {

	private static final String CONFIG = "http://server.obtefen.org/dynamic/configuration";

	/**
	 * The resource that holds the settings.
	 */
	public static final Resource configuration = ResourceFactory.createResource(CONFIG);

	/**
	 * @return the base URI of the configuration graph
	 */
	public static URI config() {
		return URI.create(CONFIG);
	}

	/**
	 * @return the property of the setting {@code name}
	 */
	public static Property property(String name) {
		return ResourceFactory.createProperty(CONFIG + "#" + name);
	}

	/**
	 * Reads the settings from the configuration graph.
	 * @throws IOException if the graph cannot be loaded
	 */
	public static void initialize() throws IOException {
		Model model = ModelFactory.createModelForGraph(IO.load(config()));
		String v;
		if ((v = value(model, "serverURL")) != null)
			TBLSessionProvider.serverURL = v;
		if ((v = value(model, "TIMEOUT")) != null)
			ClientApplicationSession.TIMEOUT = Integer.parseInt(v);
		if ((v = value(model, "MAX_REQUESTS_UNTIL_CLEANED")) != null)
			Cleaner.MAX_REQUESTS_UNTIL_CLEANED = Integer.parseInt(v);
		if ((v = value(model, "PERCENT_MEMORY_TRIGGERS_CLEAN")) != null)
			Cleaner.PERCENT_MEMORY_TRIGGERS_CLEAN = Double.parseDouble(v);
		if ((v = value(model, "PERCENT_MEMORY_TRIGGERS_CLEAN_CRITICAL")) != null)
			Cleaner.PERCENT_MEMORY_TRIGGERS_CLEAN_CRITICAL = Double.parseDouble(v);
		if ((v = value(model, "SESSION_TIMEOUT_FOR_MEMORY")) != null)
			Cleaner.SESSION_TIMEOUT_FOR_MEMORY = Long.parseLong(v);
		if ((v = value(model, "SESSION_TIMEOUT_FOR_MEMORY_CRITICAL")) != null)
			Cleaner.SESSION_TIMEOUT_FOR_MEMORY_CRITICAL = Long.parseLong(v);
		if ((v = value(model, "MAX_CACHE_SIZE")) != null)
			StartApplicationSessionHandler.MAX_CACHE_SIZE = Integer.parseInt(v);
		if ((v = value(model, "SHOW_HIDDEN_FILES")) != null)
			TBL.SHOW_HIDDEN_FILES = Boolean.parseBoolean(v);
	}

	private static String value(Model model, String name) {
		Statement s = model.getProperty(configuration, property(name));
		return s == null ? null : s.getLiteral().getLexicalForm();
	}
}
