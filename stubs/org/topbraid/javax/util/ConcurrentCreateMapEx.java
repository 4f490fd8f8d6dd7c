/* Stand-in for the maker's org.topbraid.javax.util.ConcurrentCreateMapEx (library not available): like
 * ConcurrentCreateMap, with a checked exception from create: a concurrent map whose getOrCreate creates a
 * missing value at most once per key. */
package org.topbraid.javax.util;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ConcurrentCreateMapEx<K, V, E extends Exception> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public abstract V create(K key) throws E;

	public V getOrCreate(K key) throws E {
		V rslt = get(key);
		if (rslt == null) {
			synchronized (this) {
				rslt = get(key);
				if (rslt == null) {
					rslt = create(key);
					if (rslt != null) {
						put(key, rslt);
					}
				}
			}
		}
		return rslt;
	}
}
