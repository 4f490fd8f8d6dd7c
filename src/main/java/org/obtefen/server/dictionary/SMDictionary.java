/*
 * Builds an in-memory dictionary over a Jena model and base URI that the superclass keeps; label
 * lookup reuses the superclass's fallback search.
 */
package org.obtefen.server.dictionary;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import java.net.URI;
import java.util.Iterator;

public class SMDictionary extends AbstractMemoryDict {

	/**
	 * Both arguments go straight to the superclass.
	 */
	public SMDictionary(Model model, URI baseURI) {
		super(model, baseURI);
	}
	
	@Override
	public Iterator<DictionaryEntry> listMatchingResources(String prefix,
			String fromAfter) {
		return null;
	}

	@Override
	public Iterator<DictionaryEntry> listMatchingResources(String prefix,
			String fromAfter, Resource type) {
		return null;
	}

	@Override
	protected Iterator<DictionaryEntry> getIterator() {
		return null;
	}

	@Override
	DictionaryEntry findLabelFor(Resource r, String lang) {
		// Any label lookup by resource and language uses the inherited fallback search unchanged.
		return super.fallbackFindLabelFor(r, lang);
	}

}
