package org.obtefen.server.dictionary;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A label of a resource: the resource's URI (or blank node id), the label, the
 * property and language it came from, and the types of the resource.
 * 
 * Entries are ordered and compared by label (case-insensitive first), URI, property
 * and language; the types are left out, so they may change while the entry is in a
 * sorted set.
 */
public class DictionaryEntry implements Comparable<DictionaryEntry> {

	/**
	 * Orders by the lower-cased label only, the order of Lucene's sorted hits.
	 */
	public static final Comparator<DictionaryEntry> weakCompare = new Comparator<DictionaryEntry>() {
		public int compare(DictionaryEntry e1, DictionaryEntry e2) {
			return e1.label.toLowerCase().compareTo(e2.label.toLowerCase());
		}
	};

	private final String uri;
	
	private final String label;
	
	private final Set<String> types;
	
	private final String property;
	
	private final String language;

	/**
	 * @param uri the URI or blank node id of the resource
	 * @param label the label
	 * @param types the URIs of the resource's types, or null
	 * @param property the URI of the label property (or "localname"), or null
	 * @param language the language of the label, or null for none
	 */
	public DictionaryEntry(String uri, String label, Set<String> types, String property, String language) {
		this.uri = uri;
		this.label = label;
		this.types = types == null ? new HashSet<String>() : new HashSet<String>(types);
		this.property = property;
		this.language = language == null ? "" : language;
	}

	public String getURI() {
		return uri;
	}

	public String getLabel() {
		return label;
	}

	public String getProperty() {
		return property;
	}

	/**
	 * @return the language of the label, "" if none
	 */
	public String getLanguage() {
		return language;
	}

	public Iterator<String> getTypeIterator() {
		return types.iterator();
	}

	public void addTypes(Set<String> newTypes) {
		types.addAll(newTypes);
	}

	public int typeSize() {
		return types.size();
	}

	public boolean containsType(String type) {
		return types.contains(type);
	}

	public int compareTo(DictionaryEntry o) {
		int c = weakCompare.compare(this, o);
		if (c == 0) c = label.compareTo(o.label);
		if (c == 0) c = compare(uri, o.uri);
		if (c == 0) c = compare(property, o.property);
		if (c == 0) c = language.compareTo(o.language);
		return c;
	}

	private static int compare(String s1, String s2) {
		if (s1 == null) return s2 == null ? 0 : -1;
		return s2 == null ? 1 : s1.compareTo(s2);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DictionaryEntry && compareTo((DictionaryEntry) o) == 0;
	}

	@Override
	public int hashCode() {
		return label.hashCode() ^ (uri == null ? 0 : uri.hashCode());
	}
}
