/*
 * Wraps a Callable in a FutureTask tagged with an action name, a numeric id and a priority, Normal
 * unless given. toString reports action and id. Ordering compares this task's priority with a bare
 * Priority value, not with another FutureHandler.
 */
package org.obtefen.server.servlet;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A FutureHandler gives a Id and a Priority to a FutureTask
 * 
 * 
 */
public class FutureHandler<V> extends FutureTask<V> implements
		Comparable<Priority> {
	private final String action;
	private final long id;
	/**
	 * Not final and package-visible, so code in this package can change the priority after
	 * construction.
	 */
	Priority priority;

	public FutureHandler(final Callable<V> callable, final String action,
			final long id) {
		super(callable);
		this.action = action;
		this.id = id;
		priority = Priority.Normal;
	}

	public FutureHandler(final Callable<V> callable, final String action,
			final long id, final Priority priority) {
		super(callable);
		this.action = action;
		this.id = id;
		this.priority = priority;
	}

	@Override
	public String toString() {
		return "Future Handler: " + action + " with id: " + id;
	}

	protected long getId() {
		return id;
	}

	public int compareTo(final Priority o) {
		// Delegates to the Priority type's own ordering.
		return priority.compareTo(o);
	}
	
	

}
