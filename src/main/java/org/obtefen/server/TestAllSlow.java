/*
 * Runs MissingPageTest as a separate JUnit 4 suite, kept apart from the fast one, and starts no
 * bundle beforehand.
 */
package org.obtefen.server;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.obtefen.server.client.MissingPageTest;

@RunWith(Suite.class) 
@SuiteClasses( 
    { 
        MissingPageTest.class
    } 
) 
public class TestAllSlow 
{}
