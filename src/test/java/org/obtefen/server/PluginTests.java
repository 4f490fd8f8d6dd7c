package org.obtefen.server;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.obtefen.server.dictionary.TestDictionaries;
import org.obtefen.server.dictionary.TestLabelPriority;
import org.obtefen.server.session.HumanReadableIDsTest;
import org.obtefen.server.users.TestTrackingGraph;

/**
 * The plug-in's own test classes (in the main sources) that run on data the project has.
 */
@RunWith(Suite.class)
@SuiteClasses({
	// The suite runs these classes in the listed order. Unlike ClientPatternTests, it starts no
	// server itself.
	UnitTests.class,
	TestDictionaries.class,
	TestLabelPriority.class,
	HumanReadableIDsTest.class,
	TestTrackingGraph.class,
})
public class PluginTests {
}
