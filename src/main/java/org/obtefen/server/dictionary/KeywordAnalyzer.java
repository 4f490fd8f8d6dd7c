package org.obtefen.server.dictionary;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.TokenStream;

/**
 * Analyzer that emits the whole input as a single token, implemented by overriding
 * {@link Analyzer#tokenStream(String, Reader)}.
 */
public class KeywordAnalyzer extends Analyzer {
	
	/**
	 * Nothing is split or lowercased, so the field matches only its exact full value.
	 */
	public TokenStream tokenStream(String fieldName, Reader reader) {
		return new KeywordTokenizer(reader);
	}
}
