/*
 * Buffers triple change records and hands them back first-in first-out through hasNext and next.
 */
package org.obtefen.server.session.internal;

import java.util.LinkedList;
import java.util.Queue;

import org.topbraid.core.change.TripleChangeRecord;
import org.obtefen.server.session.IRefreshQueue;

public class SimpleRefreshQueue implements IRefreshQueue {
	private final Queue<TripleChangeRecord> queue = new LinkedList<TripleChangeRecord>();
	
	@Override
	public void add(TripleChangeRecord record) {
		queue.add(record);
	}

	@Override
	public boolean hasNext() {
		return !queue.isEmpty();
	}

	@Override
	public TripleChangeRecord next() {
		// Returns null instead of throwing when empty, so callers check hasNext first.
		return queue.poll();
	}

}
