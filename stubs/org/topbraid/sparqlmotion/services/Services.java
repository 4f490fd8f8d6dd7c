/* Stand-in for the maker's org.topbraid.sparqlmotion.services.Services (library not available; test
 * only): the registry of SPARQLMotion services, whose server side is not in this code, so reset() and
 * init() have nothing to do. */
package org.topbraid.sparqlmotion.services;

public class Services {

	private static final Services registry = new Services();

	public static Services getRegistry() {
		return registry;
	}

	public void reset() {
	}

	public void init() {
	}
}
