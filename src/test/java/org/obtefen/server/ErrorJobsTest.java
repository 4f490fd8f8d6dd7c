package org.obtefen.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Error replies and the wait reply (the abort of stuck requests is servlet.TestConcurrency's).
 */
public class ErrorJobsTest extends AbstractServerTest {

	private static String request(String action, String session, String more) {
		return "<request action=\"" + action + "\" clientSessionId=\"" + session + "\" " + more + "/>";
	}

	/** Posts one part with a request id, so that the server orders it among the client's requests. */
	private static Document post(int id, String part) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:"
				+ System.getProperty("org.osgi.service.http.port") + "/tbl/actions").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/xml");
		try (OutputStream out = con.getOutputStream()) {
			out.write(("<requests id=\"" + id + "\" parts=\"1\">" + part + "</requests>").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	@Test
	public void errorTypes() throws Exception {
		String session = startSession(PEOPLE);
		Document reply = post(request("test", session, "typeOfTest=\"recoverable\""),
				request("test", session, "typeOfTest=\"permission\""),
				request("test", session, "typeOfTest=\"error\""), request("noop", session, ""));
		Assert.assertEquals("recoverableError", xpath(reply, "/*/*[1]/@type"));
		Assert.assertEquals("permissionDenied", xpath(reply, "/*/*[2]/@type"));
		Assert.assertEquals("error", xpath(reply, "/*/*[3]/@type"));
		// an error ends the client's session: its next part is refused with the reason
		Assert.assertEquals("this is a test: TBLException", xpath(reply, "/*/*[4][@type='error']/@message"));
	}

	@Test
	public void waitAndResend() throws Exception {
		String session = startSession(PEOPLE);
		Assert.assertEquals("true", xpath(post(1, request("testwait", session, "")), "/*/results/@wait"));
		// the client sends request 1 again, and again it may
		Assert.assertEquals("true", xpath(post(1, request("testwait", session, "")), "/*/results/@wait"));
		Assert.assertEquals(0, nodes(post(1, request("noop", session, "")), "/*/error").getLength());
	}
}
