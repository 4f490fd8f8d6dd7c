/* Stand-in for the maker's org.topbraid.javax.diagnostics.Diagnostics (library not available): a named
 * registry of live objects, held weakly; addDiagnostics reports the live count of every registry
 * (for TB.addDiagnostics). */
package org.topbraid.javax.diagnostics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Diagnostics<T> {

	private static final List<Diagnostics<?>> all = new CopyOnWriteArrayList<Diagnostics<?>>();

	private final String name;

	private final List<WeakReference<T>> items = new ArrayList<WeakReference<T>>();

	private Diagnostics(String name) {
		this.name = name;
	}

	public static <T> Diagnostics<T> create(String name, Class<?>... classes) {
		Diagnostics<T> d = new Diagnostics<T>(name);
		all.add(d);
		return d;
	}

	public T add(T item) {
		synchronized (items) {
			if (items.size() % 64 == 63) {
				count();
			}
			items.add(new WeakReference<T>(item));
		}
		return item;
	}

	/** The number of registered objects still alive (drops the collected ones). */
	public int count() {
		synchronized (items) {
			for (Iterator<WeakReference<T>> it = items.iterator(); it.hasNext();) {
				if (it.next().get() == null) {
					it.remove();
				}
			}
			return items.size();
		}
	}

	/** Puts name -> live count of every registry into the map. */
	public static void addDiagnostics(Map<String, Double> diagnostics) {
		for (Diagnostics<?> d : all) {
			diagnostics.put(d.name, Double.valueOf(d.count()));
		}
	}
}
