/*
 * Wraps one user's private graph, loaded from a base URI, in a buffering graph whose edits are
 * pushed to a shared graph registry, and keeps read-only tracking views of other graphs in the
 * same LinkedCollectionOfGraphs. Setup has two phases: the constructor and initReadOnly must run
 * before the collection is marked inited, and init later turns each recorded URI into a tracking
 * graph. Callers then edit through readWrite, read through readOnly, and flush edits with
 * blockingCommit, commit or commitInABit.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.graph.Graph;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.core.io.IO;
import org.topbraid.javax.util.Procrastinator;

/**
 * Allow access to some read-only parts of a LinkedCollectionOfGraphs.
 * 
 */
public class ViewOfLinkedCollectionOfGraphs
{
    private final BufferingGraph writable;
    private final BufferingGraph toGraphRegistry;
    private final LinkedCollectionOfGraphs allGraphs;

    /**
     * Delay in milliseconds for each instance's Procrastinator; it is read once per instance at
     * construction, so changing it later affects only instances built afterwards.
     */
    public static int ABITOFTIME = 500;
    /**
     * During setup the keys are stored with null values and init fills in the graphs, so
     * readOnly(URI) can be used only after init.
     */
    private final Map<URI,BufferingGraph> readOnly = new HashMap<URI, BufferingGraph>();

    private final Procrastinator commitLater = new Procrastinator(new Runnable(){
        public void run()
        {
            ViewOfLinkedCollectionOfGraphs.this.commit();
        }}, ABITOFTIME);
     
    public ViewOfLinkedCollectionOfGraphs(URI base, LinkedCollectionOfGraphs all)
    {
        allGraphs = all;
        // allGraphs is assigned first because this check reads its inited flag; the put below then
        // rejects a second view for the same base URI.
        mustBeSettingUp();
        if(all.owners.put( base, this) != null)
            throw new IllegalStateException("May not have multiple owners for "+base.toString());

        try
        {
            Graph underlying = IO.loadPrivateModel(base.toString()).getGraph();
            this.writable = BufferingGraph.createBufferingGraph(underlying);
            toGraphRegistry = LinkedCollectionOfGraphs.linkToGraphRegistry(this, base, underlying);
        }
        catch( Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return true if the writable and registry graphs are now in agreement.
     */
     public boolean blockingCommit( long milli)
     {
         // With nothing buffered the writable and registry graphs already agree, so neither commit
         // nor registry wait is needed.
         if(writable.getBufferedTriplesCount()==0)
               return true;
         writable.commit();
         // The local buffer is flushed before the registry commit, and milli is passed through as
         // the registry's wait limit.
         return allGraphs.commitToGraphRegistry(toGraphRegistry, milli);
     }
        
     public void commit()
     {
        blockingCommit( 0L);
     }

     /**
      * Commit this graph's changes to the registry some reasonable while from now.
      */
     public void commitInABit()
     {
         commitLater.doItLater();
     }

     public void initReadOnly(URI base)
     {
         mustBeSettingUp();
         readOnly.put(base, null);
     }
     
     public Graph readOnly( URI base)
     {
         return readOnly.get( base).getDelegate();
     }
     
     /**
      * User has own private graph which can be directly edited.
      */
     public Graph readWrite()
     {
         return writable;
     }

    public synchronized void update()
    {
        for(BufferingGraph tg : readOnly.values())
        {
            tg.commit();
        }
    }

    private void mustBeSettingUp()
    {
        if(allGraphs.inited)
            throw new IllegalStateException("The collection of graphs has been started");
    }

    void init()
    {
        for(URI u : readOnly.keySet())
        {
            try{
            // The rethrown NullPointerException carries the URI whose base-graph lookup failed,
            // with the original as its cause.
            readOnly.put( u, TrackingGraph.createTrackingGraph(this, allGraphs.getBaseGraph( u)));
            }catch(NullPointerException e)
            {
                NullPointerException npe = new NullPointerException("While looking for base URI in collection: "+u);
                npe.initCause( e);
                throw npe;
            }
         }
    }
}
