/*
 * Stand-in for the Eclipse launcher (org.eclipse.equinox.launcher.Main; no Eclipse jar is used): starts
 * bundle org.obtefen.server (whose start starts the http registry, i.e. Jetty) and keeps the process
 * alive until it is stopped (Ctrl-C). Settings are system properties: org.osgi.service.http.port
 * (default 8080), osgi.instance.area (the workspace folder, default "workspace"), obtefen.webapp.
 */
package org.eclipse.equinox.launcher;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class Main {

	public static final String BUNDLE = "org.obtefen.server";

	/**
	 * Arguments are ignored in this stub; the Eclipse launcher parses them.
	 */
	public static void main(String[] args) throws Exception {
		Bundle bundle = Platform.getBundle(BUNDLE);
		if (bundle == null) {
			System.err.println("Bundle " + BUNDLE + " not found: no META-INF/MANIFEST.MF with plugin.xml on the classpath");
			System.exit(1);
		}
		try {
			bundle.start();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.err.println("Started " + BUNDLE + " " + bundle.getVersion());
		Thread.currentThread().join();
	}
}
