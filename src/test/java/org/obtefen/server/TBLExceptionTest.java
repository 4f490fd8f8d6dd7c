/*
 * Checks that createTBLException keeps the message text of a TBLException that has no cause.
 */
package org.obtefen.server;

import org.junit.Assert;
import org.junit.Test;

/**
 * Wrapping exceptions for the error reply.
 */
public class TBLExceptionTest {

	@Test
	public void keepsTheMessageOfATBLExceptionWithoutCause() {
		Assert.assertTrue(TBLException.createTBLException(new TBLException("disk full")).getMessage().contains("disk full"));
	}
}
