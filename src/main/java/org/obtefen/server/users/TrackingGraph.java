/*
 * Builds buffering graphs kept in step with a source graph: a listener registered on the source
 * repeats each added or deleted triple on the buffering graph, holding a caller-given lock object
 * while doing so.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.util.graph.GraphListenerBase;

import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.jenax.model.JenaUtil;

/** TrackingGraph: creates BufferingGraphs that repeat the adds and deletes
 * made to another graph.
 */
public class TrackingGraph  {

	public static BufferingGraph createTrackingGraph(Object sync, Graph trackMe) {
		Graph copy = JenaUtil.createDefaultGraph();
		BufferingGraph trackingGraph = BufferingGraph.createBufferingGraph(copy);
		BufferingGraph rslt = startTracking(trackingGraph, sync, trackMe);
		// The listener is registered before this bulk copy, so changes made to the source
		// meanwhile are forwarded too.
		copy.getBulkUpdateHandler().add(trackMe);
		return rslt;
	}

	/**
	 * The delegate is used as given; nothing from original is copied into it.
	 */
	public static BufferingGraph createTrackingGraph(Object sync, Graph delegate, Graph original) {
		BufferingGraph trackingGraph = BufferingGraph.createBufferingGraph(delegate);
		return startTracking(trackingGraph, sync, original);
	}

	private static BufferingGraph startTracking(final BufferingGraph trackingGraph, final Object sync, Graph original) {
		// Every change to original is repeated on trackingGraph.
		original.getEventManager().register(new GraphListenerBase() {

			protected void addEvent(Triple t) {
				// Callers that also lock sync see these updates one at a time.
				synchronized(sync) {
					trackingGraph.add(t);
				}
			}
					

			protected void deleteEvent(Triple t) {
				synchronized(sync) {
					trackingGraph.delete(t);
				}
			}
		});
		return trackingGraph ;
	}
	
}
