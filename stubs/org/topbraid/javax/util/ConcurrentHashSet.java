/* Stand-in for the maker's org.topbraid.javax.util.ConcurrentHashSet (library not available): a
 * thread-safe set whose iterator supports remove(). */
package org.topbraid.javax.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<T> extends AbstractSet<T> {

	private final Set<T> elements = ConcurrentHashMap.newKeySet();

	public ConcurrentHashSet() {
	}

	@Override
	public boolean add(T e) {
		return elements.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return elements.remove(o);
	}

	@Override
	public boolean contains(Object o) {
		return elements.contains(o);
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public void clear() {
		elements.clear();
	}
}
