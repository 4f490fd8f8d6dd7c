package org.obtefen.server.client.dictionaries;

import org.junit.Test;

/**
 * Start-app session variant, which also checks that changes made to the app graph stay out of the
 * data graph.
 */
public class StartAppSessionDictionariesTest extends AbsDictionariesTest {

	@Override
	protected boolean useStartAppSession() {
		return true;
	}

	/**
	 * This only tells us that the data graph is not affected. 
	 * It doesn't perform any checks to see that the tx actually happened
	 * @throws Exception
	 */
	@Test
	public void testAddEventDontFindInDataGraph() throws Exception {
		testEventCreation(false);		
		// event should not have made it to the data graph
		findByLabel(EVENT, "-1", "string", "Test Event", "count(findByLabelMatches/resource)=0");
	}

}
