/*
 * JUnit suite that runs the SPARQLMotion, dictionary and dictionary label-conflict test classes,
 * each in a start-app-session variant and a start-session variant.
 */
package org.obtefen.server.client;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.obtefen.server.client.dictionaries.StartAppDictLabelConflictTest;
import org.obtefen.server.client.dictionaries.StartAppSessionDictionariesTest;
import org.obtefen.server.client.dictionaries.StartSessionDictLabelConflictTest;
import org.obtefen.server.client.dictionaries.StartSessionDictionariesTest;
import org.obtefen.server.client.sparqlmotion.StartAppSPARQLMotionTest;
import org.obtefen.server.client.sparqlmotion.StartSessionSPARQLMotionTest;

/**
 * Writers of a test, please append it to this list.  
 *
 */
@RunWith(Suite.class)
@SuiteClasses({
	// The Suite runner runs these classes in the order listed; a test class runs in this suite
	// only once it is added here.
	StartAppSPARQLMotionTest.class,
	StartSessionSPARQLMotionTest.class,
	StartAppSessionDictionariesTest.class,
	StartSessionDictionariesTest.class,
	StartAppDictLabelConflictTest.class, 
	StartSessionDictLabelConflictTest.class
})
public class ClientServerDictTests {}
