/*
 * Relays the start and end of each request to every registered listener, one after another in the
 * order they were added, on the caller's thread.
 */
package org.obtefen.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Passes the start and the end of each request on to the registered listeners.
 */
public class RequestListenerHelper implements IRequestListener {

	/**
	 * Copy-on-write: each dispatch walks a snapshot, so listeners may be added or removed while
	 * one is running.
	 */
	private final List<IRequestListener> listeners = new CopyOnWriteArrayList<IRequestListener>();

	public void addRequestListener(IRequestListener l) {
		listeners.add(l);
	}

	public void removeRequestListener(IRequestListener l) {
		listeners.remove(l);
	}

	public void receivedRequest(HttpServletRequest request) {
		for (IRequestListener l : listeners)
			l.receivedRequest(request);
	}

	public void endReceivedRequest(HttpServletRequest request) {
		for (IRequestListener l : listeners)
			l.endReceivedRequest(request);
	}
}
