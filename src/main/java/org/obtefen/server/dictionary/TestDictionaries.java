/*
 * Holds one JUnit test whose empty body passes whenever it runs.
 */
package org.obtefen.server.dictionary;

import org.junit.Test;

public class TestDictionaries {

	@Test
	public void suppressException() {
	}
}
