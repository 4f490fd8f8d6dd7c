package org.obtefen.server.dictionary;

/**
 * 
 * A dictionary entry that is simply created from the native uri-name of a resource
 *
 */

public class URIDictionaryEntry extends DictionaryEntry {
	
	public URIDictionaryEntry(String uri) {
		super(uri,AbstractModelDict.getLocalName(uri),null,null,null);
	}
}
