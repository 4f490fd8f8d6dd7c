/*
 * Checks only that a listener can be added to a new DummyOperationHistory and then removed without
 * an exception; nothing is asserted about notices.
 */
package org.obtefen.server.change;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.junit.Test;

/**
 * The change engine's operation history.
 */
public class DummyOperationHistoryTest {

	@Test
	public void listenerCanBeAddedAndRemoved() {
		DummyOperationHistory history = new DummyOperationHistory();
		IOperationHistoryListener listener = new IOperationHistoryListener() {
		};
		history.addOperationHistoryListener(listener);
		history.removeOperationHistoryListener(listener);
	}
}
