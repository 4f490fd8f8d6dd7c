package org.obtefen.server.dictionary;

/**
 * The entry of a resource that has no label at all: its label is empty.
 */
public class EmptyDictionaryEntry extends DictionaryEntry {

	public EmptyDictionaryEntry(String uri) {
		// Only the URI is known; the three other fields stay null.
		super(uri, "", null, null, null);
	}
}
