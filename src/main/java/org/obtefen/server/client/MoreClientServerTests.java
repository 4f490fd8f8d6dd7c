/*
 * JUnit suite that runs the listed test classes; most cases appear twice, once for the
 * start-session variant and once for the start-app-session variant.
 */
package org.obtefen.server.client;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.obtefen.server.client.cache.StartAppSessionCacheTest;
import org.obtefen.server.client.cache.StartSessionCacheTest;
import org.obtefen.server.client.change.StartAppSessionConcurrentModTest;
import org.obtefen.server.client.change.StartAppSessionCountTest;
import org.obtefen.server.client.change.StartSessionConcurrentModTest;
import org.obtefen.server.client.change.StartSessionCountTest;
import org.obtefen.server.client.findGridSPO.StartAppSessionFindGridTest;
import org.obtefen.server.client.findGridSPO.StartSessionFindGridTest;

@RunWith(Suite.class)
@SuiteClasses( { 
	StartSessionConcurrentModTest.class,
	StartAppSessionConcurrentModTest.class,

	SMTestWithChangePropogation.class,

	TestHandlerTest.class,

	StartSessionKennedyTest.class,
	AppSessionKennedyTests.class,
	
	StartSessionCacheTest.class,
	StartAppSessionCacheTest.class,

	StartAppSessionFindGridTest.class,
	StartSessionFindGridTest.class,

	StartAppSessionCountTest.class,
	StartSessionCountTest.class,

})
public class MoreClientServerTests {

}
