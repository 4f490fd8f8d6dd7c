/*
 * Runs two createUniqueURI request scenarios, one with an invalid label and one with a valid
 * label, through the shared run helper.
 */
package org.obtefen.server.handlers.impl;

import org.junit.Test;
import org.obtefen.server.AbstractTBLTestCase;

public class CreateUniqueURITestCase extends AbstractTBLTestCase {
	
	@Test
	public void test_labelInvalid() throws Throwable {
		run("createUniqueURI-labelInvalid");
	}
	
	@Test
	public void test_labelValid() throws Throwable {
		run("createUniqueURI-labelValid");
	}
}
