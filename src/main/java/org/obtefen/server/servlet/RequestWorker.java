/*
 * Callable that runs one request on a pool thread. call registers the request with TBLThreadInfo
 * for the current thread, runs the action handler inherited from the delegate, and unregisters in
 * finally even when the handler throws. Each worker takes a sequential id from a counter shared by
 * all workers.
 */
package org.obtefen.server.servlet;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.obtefen.server.TBLException;
import org.obtefen.server.TBLThreadInfo;
import org.obtefen.server.session.ITBLGraphSession;

/**
 * Worker class for threadpooled workers in the servlet.
 * 
 * 
 */
class RequestWorker extends AbstractRequestDelegate implements Callable<Boolean> {
	
	private final IHttpRequestPart request;
	private final IHttpResponsePart response;
	private final ITBLGraphSession session;
	private final String action;
	private final String clientId;
	/**
	 * True only while call is inside the handler.
	 */
	private boolean isRunning = false;
	/**
	 * incrementAndGet gives ids 1, 2, 3 and so on without locking.
	 */
	private static AtomicLong idCounter = new AtomicLong(0);
	private final long id;
	
	public RequestWorker(final IHttpRequestPart request,
			IHttpResponsePart response, final ITBLGraphSession session,
			final String action, String clientId) {
		this.request = request;
		this.response = response;
		this.session = session;
		this.action = action;
		this.clientId = clientId;
		this.id = idCounter.incrementAndGet();
	}
	
	@Override
	public Boolean call() throws InterruptedException, TBLException {
		Boolean success;
		try {
			isRunning = true;
			TBLThreadInfo.registerThread(request);
			runActionHandler(request, response, session, action);
			// A normal run returns false; an exception skips this assignment and propagates after
			// the finally block.
			success = false;
		} finally {
			isRunning = false;
			TBLThreadInfo.unregisterThread();
		}
		return success;
	}

	public boolean isRunning() {
		return isRunning;
	}
	
	protected String getAction(){
		return action;
	}
	
	protected String getClient() {
		return clientId;
	}
	
	protected long getUniqueID() {
		return id;
	}

}
