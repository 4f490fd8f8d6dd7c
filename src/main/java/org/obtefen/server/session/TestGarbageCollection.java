package org.obtefen.server.session;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.obtefen.server.session.internal.GarbageCollector;

public class TestGarbageCollection {

	private Model model;
	/*
	 * The needed resources.
	 */
	private Resource a, b, c, d, e, f, g, h, i, j, k, l;
	
	@Before
	public void createGraph() {
		// @Before rebuilds this graph for each test, so a collection in one test cannot affect
		// another.
		model = ModelFactory.createDefaultModel();
		a = model.createResource("http://A");
		b = model.createResource();
		a.addProperty(RDF.value, b);
		c = model.createResource();
		d = model.createResource("http://D");
		c.addProperty(RDF.value, d);
		
		/*
		 * A sequence with a safe value should be unsafe completely.
		 */
		e = model.createResource();
		f = model.createResource();
		g = model.createResource("http://G");
		
		e.addProperty(RDF.value, f);
		f.addProperty(RDF.value, g);
		
		/*
		 * All simple and anonymous, so should be garbage collected.
		 */
		h = model.createResource();
		h.addProperty(RDF.value, i = model.createResource());
		
		/*
		 * A chain of length 2, beginning with a safe value makes the whole chain safe.
		 */
		j = model.createResource("http://J");
		j.addProperty(RDF.value, k = model.createResource());
		k.addProperty(RDF.value, l = model.createResource());
	}
	
	/**
	 * The graph holds seven rdf:value triples, a-b, c-d, e-f, f-g, h-i, j-k and k-l, so removing
	 * four must leave the three counted below.
	 */
	@Test
	public void testBasicGC() {
		GarbageCollector collector = new GarbageCollector();
		int removed = collector.collect(model, "http://tests.example/apps/poisoned-app#");
		Assert.assertTrue("Four triples should be removed in collection", removed ==4);
		int count = 0;
		// Counts by iterating the model, checking its contents after collect rather than the
		// returned number.
		for (StmtIterator it = model.listStatements(); it.hasNext();) {
			it.next();
			count ++;
		}
		Assert.assertTrue("Were they actually removed from the model? ", 3 == count);
	}
}
