/*
 * Adds details of the HTTP request being served to log output. A static listener maps each request
 * thread to a weak reference to its request when the request arrives and removes the mapping when
 * it ends. When log is called, it looks up the calling thread's request and logs its path, user
 * and action parameter.
 */
package org.obtefen.server;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import org.topbraid.eclipsex.log.AbstractLogger;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.eclipsex.log.LogLevel;
import org.obtefen.server.servlet.IHttpRequestPart;
import org.obtefen.server.servlet.RequestAsRequestPart;

public final class TBLThreadInfo extends AbstractLogger {
    
    static {
        TBL.addRequestListener(new IRequestListener() {
            @Override
            public void endReceivedRequest(HttpServletRequest request) {
                unregisterThread();
            }
            @Override
            public void receivedRequest( HttpServletRequest r ) {
                registerThread(new RequestAsRequestPart(r));
            }
        });
    }
    
    public synchronized void log( LogLevel lvl, String pluginId, String message, Throwable t ) {
        // Guards against re-entry if the Log.logInfo call below reaches this logger again on the
        // same thread.
        if ( recursive ) {
            return;
        }
        try {
            recursive = true;
            WeakReference<IHttpRequestPart> wr = thread2Request.get(Thread.currentThread());
            // Nothing is logged if this thread is not serving a request, or if that request has
            // already been garbage-collected.
            if ( wr == null ) {
                return;
            }
            IHttpRequestPart reqPart = wr.get();
            if ( reqPart == null ) {
                return;
            }
            HttpServletRequest req = reqPart.getFullRequest();
            // For example, context path "/a" and path info "/b" give "/a/b".
            String path = req.getContextPath();
            if ( req.getPathInfo() != null ) {
                path = path + req.getPathInfo();
            }
            String user = req.getRemoteUser();
            String action =  reqPart.getParameter("action");
            Log.logInfo(TBLServerPlugin.PLUGIN_ID, "Related info:" + msg("path", path) + msg("user", user) + msg("action", action));
        } finally {
            recursive = false;
        }
    }

    private String msg( String name, String value ) {
        // Null values are left out of the message, so msg("user", null) gives "" and msg("user",
        // "x") gives " user=x".
        if ( value == null ) {
            return ""; 
        } else {
            return " " + name + "=" + value; 
        }
    }

    /**
     * On entry, thread info is stored.
     */
    public static void registerThread( IHttpRequestPart request ) {
        thread2Request.put(Thread.currentThread(), new WeakReference<IHttpRequestPart>(request));
    }

    /**
     * On exit, thread info is removed.
     */
    public static void unregisterThread() {
        thread2Request.remove(Thread.currentThread());
    }

    private boolean recursive = false;

    /**
     * Weak keys and weak values keep the map from holding threads or requests alive, and the
     * synchronized wrapper allows access from concurrent request threads.
     */
    static Map<Thread, WeakReference<IHttpRequestPart>> thread2Request = Collections.synchronizedMap(new WeakHashMap<Thread, WeakReference<IHttpRequestPart>>());

}
