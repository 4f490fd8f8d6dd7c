/* Stand-in for the maker's org.topbraid.javax.iterator.FilterIterator (library not available): lazily
 * yields the elements of the base iterator that the filter admits. */
package org.topbraid.javax.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilterIterator<T> implements Iterator<T> {

	private final Iterator<T> base;

	private final Filter<T> filter;

	private T next;

	private boolean hasNext;

	public FilterIterator(Iterator<T> base, Filter<T> filter) {
		this.base = base;
		this.filter = filter;
	}

	public boolean hasNext() {
		while (!hasNext && base.hasNext()) {
			T candidate = base.next();
			if (filter.admit(candidate)) {
				next = candidate;
				hasNext = true;
			}
		}
		return hasNext;
	}

	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		hasNext = false;
		T rslt = next;
		next = null;
		return rslt;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
