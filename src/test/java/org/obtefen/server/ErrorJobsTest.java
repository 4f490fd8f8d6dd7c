package org.obtefen.server;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Error replies and the wait reply (the abort of stuck requests is servlet.TestConcurrency's).
 */
public class ErrorJobsTest extends AbstractServerTest {

	@Test
	public void errorTypes() throws Exception {
		// The four parts go in one post, so their replies come back in the same order as the
		// children of one reply document.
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
		// After two wait replies the session still answers a plain noop without an error.
		Assert.assertEquals(0, nodes(post(1, request("noop", session, "")), "/*/error").getLength());
	}
}
