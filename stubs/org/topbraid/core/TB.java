/*
 * Stand-in for the maker's org.topbraid.core.TB (the maker's library is not available): the hub of the
 * core library. The session provider, graph registry and RDF model registry are the classes contributed
 * in plugin.xml at the points org.topbraid.core.sessionProviders, .graphRegistries, .rdfModelRegistries;
 * the file registry is the stand-in's own, over the host workspace.
 */
package org.topbraid.core;

import java.util.List;
import java.util.Map;

import org.topbraid.core.registry.AbstractRDFModelRegistry;
import org.topbraid.core.registry.IFileRegistry;
import org.topbraid.core.registry.impl.AbstractGraphRegistry;
import org.topbraid.core.registry.impl.FileRegistry;
import org.topbraid.core.session.ISession;
import org.topbraid.core.session.ISessionProvider;
import org.topbraid.eclipsex.bundles.GetExtensions;
import org.topbraid.javax.diagnostics.Diagnostics;

public final class TB {

	private static final TBPersonality personality = new TBPersonality();

	private static volatile boolean installed;

	private static ISessionProvider sessionProvider;

	private static AbstractGraphRegistry graphRegistry;

	private static AbstractRDFModelRegistry rdfModelRegistry;

	private static IFileRegistry fileRegistry;

	private TB() {
	}

	/**
	 * Installs the server nature once: reads the contributions of plugin.xml.
	 * @return the personality of the installed product
	 */
	public static TBPersonality getNature() {
		if (!installed) {
			synchronized (TB.class) {
				if (!installed) {
					sessionProvider = first("org.topbraid.core.sessionProviders");
					graphRegistry = first("org.topbraid.core.graphRegistries");
					rdfModelRegistry = first("org.topbraid.core.rdfModelRegistries");
					installed = true;
				}
			}
		}
		return personality;
	}

	private static <T> T first(String pointId) {
		List<T> all = GetExtensions.getAllClassExtensions(pointId);
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * The server has none of the desktop product's natures (38 is TopBraid Composer).
	 */
	public static boolean hasNature(int nature) {
		return false;
	}

	public static ISession getSession() {
		getNature();
		return sessionProvider == null ? null : sessionProvider.getSession();
	}

	public static ISessionProvider getSessionProvider() {
		getNature();
		return sessionProvider;
	}

	public static AbstractGraphRegistry getGraphRegistry() {
		getNature();
		return graphRegistry;
	}

	public static AbstractRDFModelRegistry getRDFModelRegistry() {
		getNature();
		return rdfModelRegistry;
	}

	public static synchronized IFileRegistry getFileRegistry() {
		if (fileRegistry == null) {
			fileRegistry = new FileRegistry();
		}
		return fileRegistry;
	}

	public static TBPersonality getPersonality() {
		return personality;
	}

	/**
	 * @return the version of the org.topbraid.core bundle
	 */
	public static String getTBVersion() {
		return TBPlugin.getDefault().getBundle().getVersion().toString();
	}

	/**
	 * Adds the live-object counts of every Diagnostics registry.
	 */
	public static void addDiagnostics(Map<String, Double> diagnostics) {
		Diagnostics.addDiagnostics(diagnostics);
	}
}
