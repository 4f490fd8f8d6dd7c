package org.obtefen.server;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.topbraid.core.TB;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.servlet.TBLThreadPoolServletDriver;

/**
 * The main plug-in class of the server.
 */
public class TBLServerPlugin extends Plugin {

    public final static String PLUGIN_ID = "org.obtefen.server";

    /**
     * Dump to the log the amount of memory free, allocated and maximum for the JRE
     */
    public static void dumpMemorySize() {
        long free = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();
        long max = Runtime.getRuntime().maxMemory();
        Log.logDebug(TBLServerPlugin.PLUGIN_ID, "  Java memory: free=" + free + ", total=" + total
                                                + ", max=" + max);
    }

    // The shared instance.
    private static TBLServerPlugin plugin;

    /**
     * Returns the shared instance.
     */
    public static TBLServerPlugin getDefault() {
        return plugin;
    }

    /**
     * The constructor.
     */
    public TBLServerPlugin() {
        plugin = this;        
    }

    /**
     * This method is called upon plug-in activation
     */
    @Override
    public synchronized void start(BundleContext context) throws Exception {
	
        super.start(context);    

        Platform.getBundle("org.eclipse.equinox.http.registry").start();
        
        Log.logDebug(PLUGIN_ID, "Starting " + PLUGIN_ID + "...");

        if(Log.DEBUG) {
            dumpMemorySize();
        }

        TB.getNature(); // make sure the util/core nature is installed
    }

    /**
     * This method is called when the plug-in is stopped
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        PeriodicRestarter.cleanUp();
        TBLThreadPoolServletDriver.getInstance().shutdownNow();
        plugin = null;
        super.stop(context);
    }

    /**
     * Synchronized noop method. public visibility so that clients which want to wait on the monitor
     * can do so without having to actually have the synchronized methods.
     * 
     * @return always returns true
     */
    public synchronized boolean synchronizedTrue() {
        return true;
    }
}
