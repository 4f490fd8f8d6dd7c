package org.obtefen.server;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * The first commit's own test classes that run on data the project has.
 */
@RunWith(Suite.class)
@SuiteClasses({
	TestMagicURI.class,
})
public class FirstCommitTests {
}
