/* Stand-in for the maker's org.topbraid.javax.iterator.PartiallySortingIterator (library not available):
 * reads a batch of elements from the base iterator, sorts it, yields it, and repeats. */
package org.topbraid.javax.iterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class PartiallySortingIterator<T> implements Iterator<T> {

	private final Iterator<T> base;

	private final Comparator<? super T> comparator;

	private final int batchSize;

	private final List<T> batch = new ArrayList<T>();

	private int position;

	public PartiallySortingIterator(Iterator<T> base, Comparator<? super T> comparator, int batchSize) {
		this.base = base;
		this.comparator = comparator;
		this.batchSize = batchSize;
	}

	public boolean hasNext() {
		if (position < batch.size()) {
			return true;
		}
		batch.clear();
		position = 0;
		while (batch.size() < batchSize && base.hasNext()) {
			batch.add(base.next());
		}
		Collections.sort(batch, comparator);
		return !batch.isEmpty();
	}

	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return batch.get(position++);
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
