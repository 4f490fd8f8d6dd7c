package org.obtefen.server.dictionary;

/**
 * Holds only the id of a document in a Lucene index, to delete it by.
 */
public class DictionaryEntryId extends DictionaryEntry {

	private final String id;

	public DictionaryEntryId(String id) {
		super(null, id, null, null, null);
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
