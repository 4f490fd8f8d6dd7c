/*
 * Runs the cache scenarios with useStartAppSession returning true.
 */
package org.obtefen.server.client.cache;

public class StartAppSessionCacheTest extends AbsCacheTest {
    @Override
    protected boolean useStartAppSession() {
        return true;
    }
}
