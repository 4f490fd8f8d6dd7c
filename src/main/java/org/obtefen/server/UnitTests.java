/*
 * Groups the concurrency and MagicURI tests into one JUnit suite.
 */
package org.obtefen.server;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.obtefen.server.servlet.TestConcurrency;

@RunWith(Suite.class) 
@SuiteClasses( 
    { 
        TestConcurrency.class, 
        TestMagicURI.class
    } 
) 
public class UnitTests
{

}
