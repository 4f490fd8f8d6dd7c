/*
 * Provokes a lock-order deadlock. Each handle call takes one of two static locks, sleeps 500 ms,
 * and then takes the other lock while still holding the first. Two instances built with opposite
 * flags and run at the same time each end up holding one lock and waiting for the other. Because
 * lockInterruptibly is used, an interrupt can end that wait.
 */
package org.obtefen.server.servlet;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.topbraid.core.util.IParameterProvider;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.handlers.AbstractSessionlessDOMHandler;
import org.w3c.dom.Document;

/**
 * Handler testing DeadLock reaction for TBL.
 * 
 * 
 */
public class DeadlockHandler extends AbstractSessionlessDOMHandler {

	/**
	 * Selects which lock is taken first. It is flipped during every handle call, so one instance
	 * alternates its starting lock from call to call.
	 */
	private boolean sharedResource = true;
	/**
	 * Keeps the constructor value for toString, since sharedResource changes during handling.
	 */
	private final boolean initialSharedResource;
	/**
	 * Static, so all instances contend for the same two locks.
	 */
	private static Lock resourceA = new ReentrantLock() {
		@Override
		public String toString() {
			return "resourceA";
		}
	};
	private static Lock resourceB = new ReentrantLock() {
		@Override
		public String toString() {
			return "resourceB";
		}
	};

	public DeadlockHandler() {
		this(true);
	}

	public DeadlockHandler(final boolean sharedResource) {
		this.sharedResource = sharedResource;
		this.initialSharedResource = sharedResource;
	}

	@Override
	public void handle(final IParameterProvider pp, final Document doc)
			throws InterruptedException {

		getSharedResource(0);
	}

	@Override
	public String toString() {
		return String.valueOf(initialSharedResource);
	}

	private void getLockRequestNext(final int i, final Lock lock)
			throws InterruptedException {
		lock.lockInterruptibly();
		try {
			if (Log.DEBUG) {
				Log.logInfo(this.getClass().getName(), this + " :: " + lock
						+ " :: " + i);
			}

			Thread.sleep(500L);

			// Only the outer call flips the flag and recurses, so the nesting stops at depth two.
			if (i == 0) {
				sharedResource = !sharedResource;
				getSharedResource(i + 1);
			}
		} finally {
			lock.unlock();
		}
	}

	private void getSharedResource(final int i) throws InterruptedException {
		if (sharedResource) {
			getLockRequestNext(i, resourceA);
		} else {
			getLockRequestNext(i, resourceB);
		}
	}
}
