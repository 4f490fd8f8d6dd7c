package org.obtefen.server.dictionary;

import java.io.IOException;

/**
 * Receives the entries that {@link IndexCreator} finds in a model.
 */
interface IndexAdapter {

	void prepare() throws IOException;

	void storeEntry(DictionaryEntry entry) throws IOException;

	void finish() throws IOException;
}
