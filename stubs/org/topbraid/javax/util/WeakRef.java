/* Stand-in for the maker's org.topbraid.javax.util.WeakRef (library not available): a weak reference
 * whose cleanUp() runs (on a daemon thread) once its referent has been collected; helpers for maps of
 * weak references. */
package org.topbraid.javax.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentMap;

public class WeakRef<T> extends WeakReference<T> {

	private static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	static {
		Thread cleaner = new Thread("WeakRef cleaner") {
			@Override
			public void run() {
				while (true) {
					try {
						((WeakRef<?>) queue.remove()).cleanUp();
					} catch (InterruptedException e) {
						return;
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		};
		cleaner.setDaemon(true);
		cleaner.start();
	}

	public WeakRef(T referent) {
		super(referent, queue);
	}

	/** Called once the referent has been collected; does nothing here. */
	public void cleanUp() {
	}

	/** The referent stored under the key, or null; a cleared entry is removed. */
	public static <K, V> V get(ConcurrentMap<K, WeakRef<V>> map, K key) {
		WeakRef<V> ref = map.get(key);
		if (ref == null) {
			return null;
		}
		V rslt = ref.get();
		if (rslt == null) {
			map.remove(key, ref);
		}
		return rslt;
	}

	public static <K, V> void put(ConcurrentMap<K, WeakRef<V>> map, K key, V value) {
		map.put(key, new WeakRef<V>(value));
	}
}
