/*
 * Runs the inherited dictionary tests with useStartAppSession returning false.
 */
package org.obtefen.server.client.dictionaries;

public class StartSessionDictionariesTest extends AbsDictionariesTest {

	@Override
	protected boolean useStartAppSession() {
		return false;
	}

}
