/*
 * Handler that holds the request open by sleeping in 300 ms steps until its thread is interrupted.
 * Built with exit true, it returns at once without sleeping.
 */
package org.obtefen.server.servlet;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.handlers.AbstractSessionlessDOMHandler;
import org.w3c.dom.Document;

/**
 * Infinite loop for TBL.
 * 
 * 
 */
public class InfiniteLoopHandler extends AbstractSessionlessDOMHandler {

	private final boolean exit;
	

	public InfiniteLoopHandler() {
		this(false);
	}

	public InfiniteLoopHandler(final boolean exit) {
		this.exit = exit;
	}

	@Override
	public void handle(final IParameterProvider pp, final Document doc)
			throws InterruptedException {

		// exit is final, so the loop either never runs or runs until interruption; an interrupt
		// during sleep surfaces as InterruptedException.
		while (!Thread.currentThread().isInterrupted() && !exit) {
			Thread.sleep(300);
		}

	}

}
