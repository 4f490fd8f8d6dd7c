package org.obtefen.server;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.Platform;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Starts the program once per test JVM as the launcher does, on a free port and a new workspace
 * holding the projects under src/test/resources/workspace, and posts requests to /tbl/actions.
 */
public abstract class AbstractServerTest {

	protected static final String PEOPLE = "http://test.obtefen.org/people";

	protected static final String LABEL = "http://www.w3.org/2000/01/rdf-schema#label";

	protected static File workspace;
	/** "user:password" of the BASIC login that requests send, or null */
	protected static String login;
	private static String server;

	@BeforeClass
	public static synchronized void startServer() throws Exception {
		// The server starts once per JVM; later test classes reuse it.
		if (server != null) {
			return;
		}
		// A new temporary workspace, so commits and saves in the tests never write into
		// src/test/resources.
		workspace = Files.createTempDirectory("obtefen-workspace").toFile();
		Path data = Paths.get("src/test/resources/workspace");
		try (Stream<Path> files = Files.walk(data)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Keeps each file's path relative to the data folder; the data folder itself maps
				// to the workspace.
				Path target = workspace.toPath().resolve(data.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		int port;
		// Port 0 asks for a free port. The socket is closed before the server binds, so the port
		// is only likely to be still free.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Set before the bundle starts, so the platform sees the workspace and port.
		System.setProperty("osgi.instance.area", workspace.getPath());
		System.setProperty("org.osgi.service.http.port", "" + port);
		Platform.getBundle("org.obtefen.server").start();
		server = "http://localhost:" + port + "/tbl";
	}

	/**
	 * Posts the given parts to /tbl/actions as one XML request without a request id, so that
	 * the server does not order it after earlier requests.
	 * @param parts the request elements
	 * @return the reply
	 */
	protected static Document post(String... parts) throws Exception {
		return post(null, parts);
	}

	/**
	 * Posts the given parts to /tbl/actions as one XML request.
	 * @param id the request id, or null
	 * @param parts the request elements
	 * @return the reply
	 */
	protected static Document post(Integer id, String... parts) throws Exception {
		// With id null the id attribute is left out. parts always equals the number of elements
		// sent.
		StringBuilder body = new StringBuilder("<requests " + (id == null ? "" : "id=\"" + id + "\" ") + "parts=\""
				+ parts.length + "\">");
		for (String part : parts) {
			body.append(part);
		}
		body.append("</requests>");
		HttpURLConnection con = (HttpURLConnection) new URL(server + "/actions").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		if (login != null) {
			// BASIC login: "user:password" in Base64, sent with every request.
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
		}
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Any other status fails the test before the body is parsed.
		Assert.assertEquals(200, con.getResponseCode());
		return parse(con.getInputStream());
	}

	/**
	 * Sends a GET to /tbl/actions.
	 * @param query the URL's query
	 * @return the reply
	 */
	protected static Document get(String query) throws Exception {
		return parse(new URL(server + "/actions?" + query).openStream());
	}

	/**
	 * Closes the stream even when parsing fails.
	 */
	private static Document parse(InputStream in) throws Exception {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	/** A newClientIds part naming %C0, %C1, ... : a value with a ':' is a URI, else a plain literal. */
	protected static String newIds(String session, String... values) {
		StringBuilder part = new StringBuilder("<newIds action=\"newClientIds\" clientSessionId=\"" + session + "\">");
		for (int i = 0; i < values.length; i++) {
			// Ids follow the position in values. For example, (PEOPLE + "#gina", LABEL, "Gina")
			// gives URIs %C0 and %C1 and the literal %C2. Values are inserted unescaped, so they
			// must not hold quotes or '<'.
			part.append(values[i].contains(":") ? "<uri id=\"%C" + i + "\" uri=\"" + values[i] + "\"/>"
					: "<plainLiteral id=\"%C" + i + "\" lexicalForm=\"" + values[i] + "\"/>");
		}
		return part.append("</newIds>").toString();
	}

	/** @return a request part of the given session */
	protected static String request(String action, String session, String attributes) {
		// attributes is inserted as given and must be well-formed XML attributes.
		return "<request action=\"" + action + "\" clientSessionId=\"" + session + "\" " + attributes + "/>";
	}

	/**
	 * Opens a session on a graph.
	 * @return its clientSessionId
	 */
	protected static String startSession(String baseURI) throws Exception {
		Document reply = post("<request action=\"startSession\" baseURI=\"" + baseURI + "\"/>");
		// XPath gives an empty string when the reply has no sessionStarted.
		String id = xpath(reply, "//sessionStarted/@clientSessionId");
		Assert.assertFalse(id.isEmpty());
		return id;
	}

	/** @return the node id the reply's updateNodes give to a URI */
	protected static String nodeId(Document reply, String uri) throws Exception {
		// The URI sits inside single quotes in the XPath, so it must not contain one.
		return xpath(reply, "//updateNodes/resources/resource[@uri='" + uri + "']/@id");
	}

	protected static String xpath(Node node, String expr) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expr, node);
	}

	protected static NodeList nodes(Node node, String expr) throws Exception {
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(expr, node, XPathConstants.NODESET);
	}
}
