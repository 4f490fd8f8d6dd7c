/*
 * Per-thread session binding: begin stores the session for the calling thread, getSession reads it
 * and end clears it, so a thread's entry stays until end runs on that thread.
 */
package org.obtefen.server.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.topbraid.core.session.ISession;
import org.topbraid.eclipsex.log.Log;

/**
 * A Thread2Sessions maintains the thread to ITBLGraphSession mapping through a ConcurrentHashMap.
 *
 */
public class Thread2Sessions {
	
	
	private final Map<Thread, ITBLGraphSession> thread2Session =
		new ConcurrentHashMap<Thread, ITBLGraphSession>();

	public void begin(ITBLGraphSession session) {
		thread2Session.put(Thread.currentThread(), session);
	}
	
	public void dump() {
		Log.logInfo("org.topbraid.core", "ServerSessionProvider:");
		// Iterating the concurrent map while other threads begin or end is allowed, but get may
		// then return null for a thread removed in between.
		for (Thread t : thread2Session.keySet()) {
			ITBLGraphSession session = thread2Session.get(t);
			Log.logInfo("org.topbraid.core"," " + t + " -> " + session);
		}
	}

	public void end() {
		thread2Session.remove(Thread.currentThread());
	}

	public ISession getSession() {
		return thread2Session.get(Thread.currentThread());
	}


}
