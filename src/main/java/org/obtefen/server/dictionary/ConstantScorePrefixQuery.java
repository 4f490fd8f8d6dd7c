package org.obtefen.server.dictionary;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.PrefixFilter;
import org.apache.lucene.search.Query;

/**
 * A prefix query that gives every match the same score: it rewrites to a
 * {@link ConstantScoreQuery} over a {@link PrefixFilter}, so unlike
 * {@link org.apache.lucene.search.PrefixQuery} it is not expanded into a
 * {@link org.apache.lucene.search.BooleanQuery} of all matching terms.
 */
public class ConstantScorePrefixQuery extends Query {

	private final Term prefix;

	public ConstantScorePrefixQuery(Term prefix) {
		this.prefix = prefix;
	}

	@Override
	public Query rewrite(IndexReader reader) throws IOException {
		Query q = new ConstantScoreQuery(new PrefixFilter(prefix));
		q.setBoost(getBoost());
		return q;
	}

	@Override
	public String toString(String field) {
		return (prefix.field().equals(field) ? prefix.text() : prefix.toString()) + "*";
	}
}
