/*
 * Runs the cache scenarios with useStartAppSession returning false.
 */
package org.obtefen.server.client.cache;

public class StartSessionCacheTest extends AbsCacheTest {
    @Override
    protected boolean useStartAppSession() {
        return false;
    }
}
