/* Stand-in for the maker's org.topbraid.javax.util.ConcurrentCreateMap (library not available): a
 * concurrent map whose getOrCreate creates a missing value at most once per key. */
package org.topbraid.javax.util;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ConcurrentCreateMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public abstract V create(K key);

	public V getOrCreate(K key) {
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
