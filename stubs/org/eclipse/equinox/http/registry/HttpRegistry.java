/*
 * Stand-in for Equinox's http registry bundle (org.eclipse.equinox.http.registry; no Eclipse jar is used).
 * Its start() runs an embedded Jetty on the port in system property org.osgi.service.http.port (default
 * 8080) and mounts every <servlet alias= class=> of extension point
 * org.eclipse.equinox.http.registry.servlets at its alias (child <init-param name= value=>,
 * load-on-startup="true" inits it at start). A servlet whose class cannot be made is reported and
 * skipped. The servlet context serves its resources (e.g. /WEB-INF/web.xml) from the folder named by
 * system property obtefen.webapp (none by default). As a container with a login does, it asks every
 * request for a BASIC login when system property obtefen.realm names a realm file (Jetty's
 * "user: password, role, ..." lines); with none, no one logs in. Jetty logs to stderr (its slf4j binding needs an
 * slf4j newer than Jena's 1.5.8), unless system property org.eclipse.jetty.util.log.class says otherwise.
 */
package org.eclipse.equinox.http.registry;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class HttpRegistry {

	public static final String PORT_PROPERTY = "org.osgi.service.http.port";
	public static final String WEBAPP_PROPERTY = "obtefen.webapp";
	public static final String REALM_PROPERTY = "obtefen.realm";
	public static final String SERVLETS_POINT = "org.eclipse.equinox.http.registry.servlets";

	private static volatile ServletConfig servletConfig;

	/** Called by the host's bundle "org.eclipse.equinox.http.registry" when it starts. */
	public static synchronized void start() throws Exception {
		if (System.getProperty("org.eclipse.jetty.util.log.class") == null) {
			System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		String webapp = System.getProperty(WEBAPP_PROPERTY);
		if (webapp != null) {
			context.setResourceBase(new File(webapp).getAbsolutePath());
		}
		String realm = System.getProperty(REALM_PROPERTY);
		if (realm != null) {
			Constraint login = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
			login.setAuthenticate(true);
			ConstraintMapping mapping = new ConstraintMapping();
			mapping.setPathSpec("/*");
			mapping.setConstraint(login);
			ConstraintSecurityHandler security = new ConstraintSecurityHandler();
			security.setAuthenticator(new BasicAuthenticator());
			security.setLoginService(new HashLoginService("obtefen", realm));
			security.addConstraintMapping(mapping);
			context.setSecurityHandler(security);
		}
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(SERVLETS_POINT)) {
			if (!element.getName().equals("servlet")) {
				continue;
			}
			// The httpcontextId attribute is ignored in this stub; the Equinox registry uses it to
			// pick the HttpContext the servlet is registered with.
			String alias = element.getAttribute("alias");
			Servlet servlet;
			try {
				servlet = (Servlet) element.createExecutableExtension("class");
			} catch (CoreException | ClassCastException ex) {
				System.err.println("ERROR [" + SERVLETS_POINT + "] servlet " + element.getAttribute("class") + " for alias " + alias
						+ " not mounted: " + ex + (ex.getCause() == null ? "" : " (" + ex.getCause() + ")"));
				continue;
			}
			ServletHolder holder = new ServletHolder(alias, servlet);
			for (IConfigurationElement p : element.getChildren("init-param")) {
				holder.setInitParameter(p.getAttribute("name"), p.getAttribute("value"));
			}
			if ("true".equals(element.getAttribute("load-on-startup"))) {
				holder.setInitOrder(0);
			}
			context.addServlet(holder, "/".equals(alias) ? "/*" : alias + "/*");
			if (servletConfig == null) {
				servletConfig = config(holder, context.getServletContext());
			}
		}
		int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "8080"));
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
	}

	private static ServletConfig config(final ServletHolder holder, final ServletContext context) {
		return new ServletConfig() {
			public String getServletName() {
				return holder.getName();
			}

			public ServletContext getServletContext() {
				return context;
			}

			public String getInitParameter(String name) {
				return holder.getInitParameter(name);
			}

			public Enumeration<String> getInitParameterNames() {
				return holder.getInitParameterNames();
			}
		};
	}

	/** The config of the (first) mounted servlet, set before its init runs; null before start. */
	public static ServletConfig getServletConfig() {
		return servletConfig;
	}

	/** The servlet context of the mounted servlets; null before start. */
	public static ServletContext getServletContext() {
		ServletConfig config = servletConfig;
		return config == null ? null : config.getServletContext();
	}
}
