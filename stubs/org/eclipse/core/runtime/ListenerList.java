/* Stand-in for Eclipse's org.eclipse.core.runtime.ListenerList (no Eclipse jar is used): a copy-on-write set of listeners. */
package org.eclipse.core.runtime;

import java.util.concurrent.CopyOnWriteArraySet;

public class ListenerList {

	private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();

	public void add(Object listener) {
		listeners.add(listener);
	}

	public Object[] getListeners() {
		return listeners.toArray();
	}
}
