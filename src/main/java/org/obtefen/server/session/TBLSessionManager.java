/*
 * Singleton session manager whose factory method creates a TBLSession for a given client session
 * and base URI.
 */
package org.obtefen.server.session;

import java.net.URI;

import org.obtefen.server.TBLException;

public class TBLSessionManager extends AbstractSessionManager {

	public static TBLSessionManager register() {
		return SingletonHolder.INSTANCE;
	}

	private TBLSessionManager() {
		super();
	}

	/**
	 * Lazy holder: JVM class initialisation creates the instance once, on the first call to
	 * register.
	 */
	private static class SingletonHolder {
		private static final TBLSessionManager INSTANCE = new TBLSessionManager();
	}

	@Override
	protected AbstractTBLSession newSession(ClientApplicationSession clientSession, URI baseURI) throws TBLException {
		return new TBLSession(baseURI, clientSession);
	}

}
