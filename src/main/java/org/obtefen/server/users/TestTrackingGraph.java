package org.obtefen.server.users;

import com.hp.hpl.jena.graph.Graph;

import org.junit.Test;
import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.jenax.test.GraphTestBase;

public class TestTrackingGraph extends GraphTestBase {
	
	/** Test that deleting and re-adding triples of the tracked graph
	 * leaves the tracking graph in step with it.
	 */
	@Test
	public void testPresentDeleteAndAdd() {
		Graph g = graphWith("a b c; d e f");
		Graph h = graphWith("a b2 c; d e2 f");
		// h is added on its own so that exactly its triples can be deleted and re-added as a
		// block.
		g.getBulkUpdateHandler().add(h);
		BufferingGraph bg = TrackingGraph.createTrackingGraph(new Object(), g);
		// The first commit brings the tracker level with g before the changes.
		bg.commit();
		
		// Deleting and then re-adding the same triples leaves g as it was; the tracker must end
		// equal to g, not missing those triples.
		g.getBulkUpdateHandler().delete(h);
		g.getBulkUpdateHandler().add(h);
		
		bg.commit();
		assertIsomorphic("Tracking error", bg.getDelegate(), g);
	}
	
	@Test public void testPresentDeleteAndAdd2() {
		testPresentDeleteAndAdd();
	}
	@Test public void testPresentDeleteAndAdd3() {
		testPresentDeleteAndAdd();
	}
	

	/** Test that deleting and re-adding triples of the tracked graph
	 * leaves the tracking graph in step with it.
	 * [ using an explicit delegate.]
	 */
	@Test
	public void testPresentDeleteAndAddX() {
		Graph g = graphWith("a b c; d e f");
		Graph h = graphWith("a b2 c; d e2 f");
		g.getBulkUpdateHandler().add(h);
		Graph delegate = graphWith("");
		// The delegate starts as a copy of g, matching what linkToGraphRegistry checks between the
		// registry graph and its copy.
		delegate.getBulkUpdateHandler().add(g);
		BufferingGraph bg = TrackingGraph.createTrackingGraph(new Object(), delegate, g);
		bg.commit();
		
		g.getBulkUpdateHandler().delete(h);
		g.getBulkUpdateHandler().add(h);
		
		bg.commit();
		assertIsomorphic("Tracking error (1)", bg.getDelegate(), g);
		// Checks the passed delegate as well, so the tracker must write into the given graph
		// itself.
		assertIsomorphic("Tracking error (2)", delegate, g);
	}
	
	@Test public void testPresentDeleteAndAdd2X() {
		testPresentDeleteAndAddX();
	}
	@Test public void testPresentDeleteAndAdd3X() {
		testPresentDeleteAndAddX();
	}

}
