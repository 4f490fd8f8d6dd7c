/*
 * Runs a ServletUnit servlet with test handlers and starts three requests that are expected never
 * to finish, each on its own daemon thread. It then checks that they stay stuck while a read
 * request still gets an answer without an error element. Finally it cancels them through the
 * pool's abort by client id and checks that each thread ends.
 */
package org.obtefen.server.servlet;

import org.junit.Assert;
import org.junit.Test;
import org.obtefen.server.handlers.HandlerRegistry;

import com.meterware.servletunit.ServletRunner;

/**
 * Test only: requests that never end (a deadlock, an infinite loop) are aborted by
 * {@link TBLThreadPoolServletDriver#abortThreadsByClient(String)}, and meanwhile a
 * <code>read</code> request is still answered.
 */
public class TestConcurrency {

	@Test
	public void testAbort() throws Exception {
		// two deadlock handlers take the locks in opposite order
		HandlerRegistry.register("deadlock", new DeadlockHandler(true));
		HandlerRegistry.register("deadlockReverse", new DeadlockHandler(false));
		HandlerRegistry.register("infiniteLoop", new InfiniteLoopHandler());
		HandlerRegistry.register("read", new InfiniteLoopHandler(true));
		final ServletRunner sr = new ServletRunner();
		sr.registerServlet("tbl/testservlet", TBLParentServlet.class.getName());
		// A first read before anything is stuck shows that the servlet answers at all, so a later
		// failure points at the blocked requests.
		assertRead(sr);

		final String[] stuck = { "deadlock", "deadlockReverse", "infiniteLoop" };
		final Thread[] threads = new Thread[stuck.length];
		// The action name doubles as the client id passed to the abort below, so each abort can
		// only match requests whose clientSessionId equals that name.
		for (int i = 0; i < stuck.length; i++) {
			threads[i] = new Thread(new MyRunnable(stuck[i], sr));
			// Daemon threads keep a request that is never aborted from holding the JVM open after
			// a failed run.
			threads[i].setDaemon(true);
			threads[i].start();
		}
		// Two seconds give the requests time to reach the pool; any thread still alive afterwards
		// counts as stuck.
		Thread.sleep(2000);
		for (int i = 0; i < stuck.length; i++) {
			Assert.assertTrue(stuck[i] + " should be stuck", threads[i].isAlive());
		}
		// The pool has 16 threads, so three blocked requests leave room for this read.
		assertRead(sr);

		for (int i = 0; i < stuck.length; i++) {
			TBLThreadPoolServletDriver.getInstance().abortThreadsByClient(stuck[i]);
		}
		for (int i = 0; i < stuck.length; i++) {
			// Each join waits at most four seconds, so the whole check is bounded at twelve.
			threads[i].join(4000);
			Assert.assertFalse(stuck[i] + " was not aborted", threads[i].isAlive());
		}
		sr.shutDown();
	}

	private void assertRead(final ServletRunner sr) throws Exception {
		final String text = sr.newClient().getResponse(
				"http://localhost/tbl/testservlet?action=read&clientSessionId=read").getText();
		// The response text is also the failure message, so a failing run shows the error the
		// servlet sent.
		Assert.assertFalse(text, text.contains("<error"));
	}
}
