/*
 * Runs six client pattern classes as one JUnit suite against a single started server. They cover
 * start sessions and application sessions, each in extent, listen and no-listen variants.
 */
package org.obtefen.server;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.obtefen.server.client.pattern.AppSessionPatternExtent;
import org.obtefen.server.client.pattern.AppSessionPatternListen;
import org.obtefen.server.client.pattern.AppSessionPatternNoListen;
import org.obtefen.server.client.pattern.StartSessionPatternExtent;
import org.obtefen.server.client.pattern.StartSessionPatternListen;
import org.obtefen.server.client.pattern.StartSessionPatternNoListen;

/**
 * The plug-in's client pattern tests that run on data the project has, against the started program.
 */
@RunWith(Suite.class)
@SuiteClasses({
	StartSessionPatternExtent.class,
	StartSessionPatternListen.class,
	StartSessionPatternNoListen.class,
	AppSessionPatternExtent.class,
	AppSessionPatternListen.class,
	AppSessionPatternNoListen.class,
})
public class ClientPatternTests {

	// JUnit calls a suite's BeforeClass method before any member class runs, so the server is up
	// for all six classes.
	@BeforeClass
	public static void startServer() throws Exception {
		AbstractServerTest.startServer();
	}
}
