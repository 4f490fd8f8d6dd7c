/*
 * Runs the dictionary and handler test classes as one JUnit 4 suite, first starting the
 * org.obtefen.server bundle through the Eclipse platform so that it is active for them.
 */
package org.obtefen.server;

import org.eclipse.core.runtime.Platform;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.obtefen.server.dictionary.TestLuceneDicionary;
import org.obtefen.server.handlers.impl.TestFindByLabel;
import org.obtefen.server.handlers.impl.TestFindByLabel2;
import org.obtefen.server.handlers.impl.TestFindSPO;

@RunWith(Suite.class)
@SuiteClasses( { TestLuceneDicionary.class, TestFindByLabel.class, TestFindByLabel2.class, TestFindSPO.class }  )
public class TestAll {
    // JUnit runs this once, before the first listed test class.
    @BeforeClass
    public static void BeforeTests() throws Exception {
        Platform.getBundle("org.obtefen.server").start();
    }
}
