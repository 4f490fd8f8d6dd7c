/*
 * Runs six fast test classes as one JUnit 4 suite, in the order listed. Before any of them runs,
 * it starts the org.obtefen.server bundle through the Eclipse Platform, so every listed test sees
 * an active plug-in.
 */
package org.obtefen.server;

import org.eclipse.core.runtime.Platform;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.obtefen.server.dictionary.TestDictionaries;
import org.obtefen.server.dictionary.TestLabelPriority;
import org.obtefen.server.handlers.impl.CreateUniqueURITestCase;
import org.obtefen.server.handlers.impl.SPARQLSelectTestCase;
import org.obtefen.server.session.HumanReadableIDsTest;
import org.obtefen.server.users.TestTrackingGraph;

/**
 * All fast unit tests.
 * @see org.obtefen.server.TestAllSlow 
 */
@RunWith(Suite.class) 
@SuiteClasses( 
    { 
        TestDictionaries.class,
        TestLabelPriority.class,
        SPARQLSelectTestCase.class,
        CreateUniqueURITestCase.class,
        HumanReadableIDsTest.class, 
        TestTrackingGraph.class
        
    } 
) 
public class TestAllFast 
{
	// Runs once for the whole suite, so the listed classes rely on the bundle already being
	// started rather than starting it themselves.
	@BeforeClass public static void BeforeTests () throws Exception
	{
        Platform.getBundle("org.obtefen.server").start(); // start plug-in
	}
    
    
}
