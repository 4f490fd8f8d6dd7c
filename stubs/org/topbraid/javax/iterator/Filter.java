/* Stand-in for the maker's org.topbraid.javax.iterator.Filter (library not available): a keep-predicate. */
package org.topbraid.javax.iterator;

public interface Filter<T> {

	boolean admit(T item);
}
