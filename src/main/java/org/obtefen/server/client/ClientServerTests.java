/*
 * JUnit suite grouping client-server tests for change execution, multilingual labels, URI
 * creation, label updates, migrated session tests and app saving. Most areas appear twice, once
 * for startSession and once for startAppSession.
 */
package org.obtefen.server.client;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.obtefen.server.client.change.StartAppSessionExecuteChangeTest;
import org.obtefen.server.client.change.StartSessionExecuteChangeTest;
import org.obtefen.server.client.createuri.StartAppSessionCreateURITests;
import org.obtefen.server.client.createuri.StartSessionCreateURITests;
import org.obtefen.server.client.uilabel.NodeLabelUpdateTest1;
import org.obtefen.server.client.uilabel.StartAppSessionMultiLingualLabelTests;
import org.obtefen.server.client.uilabel.StartSessionMultiLingualLabelTests;

/**
 * Writers of a test, please append it to this list.  
 *
 */
@RunWith(Suite.class)
@SuiteClasses({
	// The order listed is the run order; a class not in this list is not run by this suite.
	StartSessionExecuteChangeTest.class,
	StartAppSessionExecuteChangeTest.class,
	StartSessionMigratedTests.class,
	NodeLabelUpdateTest1.class,
	StartSessionMultiLingualLabelTests.class,
	StartAppSessionMultiLingualLabelTests.class,
	StartSessionCreateURITests.class,
	StartAppSessionCreateURITests.class,
	SaveAppTests.class
})
public class ClientServerTests {}
