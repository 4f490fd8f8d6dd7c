/*
 * Stand-in for Eclipse's org.eclipse.core.runtime.Platform (no Eclipse or OSGi jar is used): the host's
 * bundles and extension registry. A bundle is a classpath root holding both META-INF/MANIFEST.MF
 * (Bundle-SymbolicName, Bundle-Version, Bundle-Activator) and plugin.xml; its <extension point=...>
 * elements make the extension registry. Built in: "org.eclipse.equinox.http.registry" (starts Jetty,
 * see org.eclipse.equinox.http.registry.HttpRegistry) and "org.topbraid.core" (version 1.0.0, the
 * maker's library, whose stand-in has no bundle root of its own).
 */
package org.eclipse.core.runtime;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.equinox.http.registry.HttpRegistry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Platform {

	private static Map<String, Bundle> bundles;
	private static Map<String, List<IConfigurationElement>> extensions;

	public static Bundle getBundle(String symbolicName) {
		load();
		return bundles.get(symbolicName);
	}

	public static IExtensionRegistry getExtensionRegistry() {
		load();
		return new IExtensionRegistry() {
			public IConfigurationElement[] getConfigurationElementsFor(String point) {
				List<IConfigurationElement> list = extensions.get(point);
				return list == null ? new IConfigurationElement[0] : list.toArray(new IConfigurationElement[list.size()]);
			}
		};
	}

	private interface Starter {
		void start(Bundle bundle) throws Exception;
	}

	private static synchronized void load() {
		if (bundles != null) {
			return;
		}
		Map<String, Bundle> loadedBundles = new HashMap<String, Bundle>();
		Map<String, List<IConfigurationElement>> loadedExtensions = new HashMap<String, List<IConfigurationElement>>();
		loadedBundles.put("org.eclipse.equinox.http.registry", new HostBundle("org.eclipse.equinox.http.registry", "1.0.0", bundle -> HttpRegistry.start()));
		loadedBundles.put("org.topbraid.core", new HostBundle("org.topbraid.core", "1.0.0", bundle -> { }));
		try {
			// In this stub, only classpath roots that hold a plugin.xml become bundles, whereas in
			// Eclipse a bundle needs only its manifest.
			Enumeration<URL> roots = Platform.class.getClassLoader().getResources("plugin.xml");
			while (roots.hasMoreElements()) {
				URL pluginXml = roots.nextElement();
				Attributes headers;
				try (InputStream in = new URL(pluginXml, "META-INF/MANIFEST.MF").openStream()) {
					headers = new Manifest(in).getMainAttributes();
				} catch (Exception e) {
					continue; // no manifest at this root: not a bundle
				}
				String name = headers.getValue("Bundle-SymbolicName");
				if (name == null) {
					continue;
				}
				name = name.split(";")[0].trim();
				String version = headers.getValue("Bundle-Version");
				String activator = headers.getValue("Bundle-Activator");
				// When two classpath roots declare the same symbolic name, the root found later
				// replaces the earlier one here, while Eclipse's Platform.getBundle gives the
				// resolved bundle with the highest version.
				loadedBundles.put(name, new HostBundle(name, version == null ? "0.0.0" : version, bundle -> {
					if (activator != null) {
						Plugin plugin = (Plugin) Class.forName(activator.trim(), true, Platform.class.getClassLoader())
								.getDeclaredConstructor().newInstance();
						plugin.start(() -> bundle);
					}
				}));
				readExtensions(pluginXml, name, loadedExtensions);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the bundles on the classpath", e);
		}
		extensions = loadedExtensions;
		bundles = loadedBundles;
	}

	private static void readExtensions(URL pluginXml, String bundle, Map<String, List<IConfigurationElement>> elementsByPoint) throws Exception {
		Element plugin;
		try (InputStream in = pluginXml.openStream()) {
			plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		for (Node n = plugin.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals("extension")) {
				List<IConfigurationElement> list = elementsByPoint.computeIfAbsent(((Element) n).getAttribute("point"), k -> new ArrayList<IConfigurationElement>());
				for (IConfigurationElement e : children((Element) n, null, bundle)) {
					list.add(e);
				}
			}
		}
	}

	private static IConfigurationElement[] children(Element parent, String name, String bundle) {
		List<IConfigurationElement> list = new ArrayList<IConfigurationElement>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
				list.add(new ConfigurationElement((Element) n, bundle));
			}
		}
		return list.toArray(new IConfigurationElement[list.size()]);
	}

	private static final class ConfigurationElement implements IConfigurationElement {
		private final Element element;
		private final String bundle;

		ConfigurationElement(Element element, String bundle) {
			this.element = element;
			this.bundle = bundle;
		}

		public String getName() {
			return element.getNodeName();
		}

		public String getAttribute(String name) {
			return element.hasAttribute(name) ? element.getAttribute(name) : null;
		}

		public IConfigurationElement[] getChildren(String name) {
			return children(element, name, bundle);
		}

		public String getNamespaceIdentifier() {
			return bundle;
		}

		public Object createExecutableExtension(String attributeName) throws CoreException {
			String className = getAttribute(attributeName);
			try {
				// Every class is loaded through this one class loader and setInitializationData is
				// never called, unlike Eclipse, which loads the class through the contributing
				// bundle and initializes an IExecutableExtension.
				return Class.forName(className, true, Platform.class.getClassLoader()).getDeclaredConstructor().newInstance();
			} catch (Exception | LinkageError e) {
				throw new CoreException(new Status(IStatus.ERROR, bundle, "Cannot create " + className + " for <" + getName() + "> of " + bundle, e));
			}
		}

		@Override
		public String toString() {
			return "<" + getName() + "> of " + bundle;
		}
	}

	private static final class HostBundle implements Bundle {
		private final String name;
		private final Version version;
		private final Starter starter;
		private int state = RESOLVED;

		HostBundle(String name, String version, Starter starter) {
			this.name = name;
			this.version = Version.parseVersion(version);
			this.starter = starter;
		}

		public Version getVersion() {
			return version;
		}

		/** Starts the bundle once; a second call does nothing. */
		public synchronized void start() throws BundleException {
			if (state == ACTIVE) {
				return;
			}
			// The state becomes ACTIVE before the activator runs, whereas OSGi reports STARTING
			// while the activator runs.
			state = ACTIVE;
			try {
				starter.start(this);
			} catch (Exception e) {
				state = RESOLVED;
				throw new BundleException("Cannot start bundle " + name, e);
			}
		}

		@Override
		public String toString() {
			return name + "_" + version;
		}
	}
}
