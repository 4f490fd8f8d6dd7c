/* Stand-in for the maker's org.topbraid.javax.util.ConcurrentCreateMap (library not available): a
 * concurrent map whose getOrCreate creates a missing value at most once per key. */
package org.topbraid.javax.util;

public abstract class ConcurrentCreateMap<K, V> extends ConcurrentCreateMapEx<K, V, RuntimeException> {

	private static final long serialVersionUID = 1L;
}
