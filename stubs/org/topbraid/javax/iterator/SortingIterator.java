/* Stand-in for the maker's org.topbraid.javax.iterator.SortingIterator (library not available): merges
 * iterators that are each sorted by the comparator into one sorted iterator. */
package org.topbraid.javax.iterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class SortingIterator<T> implements Iterator<T> {

	private final List<Iterator<T>> iterators = new ArrayList<Iterator<T>>();

	/** heads.get(i) is the next element of iterators.get(i). */
	private final List<T> heads = new ArrayList<T>();

	private final Comparator<? super T> comparator;

	public SortingIterator(Collection<Iterator<T>> sortedIterators, Comparator<? super T> comparator) {
		this.comparator = comparator;
		for (Iterator<T> it : sortedIterators) {
			if (it.hasNext()) {
				iterators.add(it);
				heads.add(it.next());
			}
		}
	}

	public boolean hasNext() {
		return !heads.isEmpty();
	}

	public T next() {
		if (heads.isEmpty()) {
			throw new NoSuchElementException();
		}
		int min = 0;
		for (int i = 1; i < heads.size(); i++) {
			if (comparator.compare(heads.get(i), heads.get(min)) < 0) {
				min = i;
			}
		}
		T rslt = heads.get(min);
		Iterator<T> it = iterators.get(min);
		if (it.hasNext()) {
			heads.set(min, it.next());
		} else {
			heads.remove(min);
			iterators.remove(min);
		}
		return rslt;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
