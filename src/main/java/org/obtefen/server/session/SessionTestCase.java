/*
 * JUnit tests that register a default session through TBL and check that the session manager, TBL
 * and TB all return it. They also check that its RDFModel and sub-models exist and that graph
 * listeners hear adds and deletes. The test class is itself the IAddDeleteTriple listener:
 * expectAdd and expectDelete arm a flag, add and delete fail on any event not armed, and
 * doneExpect fails if the armed event never arrived. Every test ends by unregistering the session,
 * either directly or through checkAddIsHeard.
 */
package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.RDF;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.topbraid.core.TB;
import org.topbraid.core.graph.IAddDeleteTriple;
import org.topbraid.core.rdf.RDFModel;
import org.obtefen.server.AbstractTBSTestCase;
import org.obtefen.server.TBL;

public class SessionTestCase extends AbstractTBSTestCase implements IAddDeleteTriple {

	public SessionTestCase() {
		super();
	}

	@Test
	public void testSessionLifeCycle() throws Exception {
		ITBLGraphSession session = getDefaultSession();
		TBL.registerSession(session);
		Assert.assertEquals(session, TBL.getSessionManager().getSession(session.getSessionId()));
		Assert.assertEquals(TBL.getSession(), session);
		Assert.assertEquals(TB.getSession(), session);
		TBL.unregisterSession();
	}

	@Test
	public void testSessionSelection() throws Exception {
		ITBLGraphSession session = getDefaultSession();
		TBL.registerSession(session);
		RDFModel rdfModel = AbstractTBLSession.getModel(session);
		Assert.assertNotNull(rdfModel);
		TBL.unregisterSession();
	}

	@Test
	public void testSessionSubModels() throws Exception {
		ITBLGraphSession session = getDefaultSession();
		TBL.registerSession(session);
		RDFModel rdfModel = AbstractTBLSession.getModel(session);
		Model baseModel = rdfModel.getBaseModel();
		Assert.assertNotNull(baseModel);
		Model infModel = rdfModel.getInferenceModel();
		Assert.assertNotNull(infModel);
		Model systemModel = rdfModel.getSystemModel();
		Assert.assertNotNull(systemModel);
		Assert.assertNotNull(rdfModel);
		// The identity check on the selected base model runs only when TB reports nature 8.
		if (TB.hasNature(8)) {
			Assert.assertSame(rdfModel.getBaseModel(), session.getSelectedBaseModel());
		}
		TBL.unregisterSession();
	}

	@Ignore
	@Test
	public void testListenerRawRDFModelBaseModel() throws Exception {
		ITBLGraphSession session = getDefaultSession();
		TBL.registerSession(session);
		RDFModel rdfModel = AbstractTBLSession.getModel(session);
		final Model baseModel = rdfModel.getBaseModel();
		checkAddIsHeard(session, baseModel);
	}

	@Ignore
	@Test
	public void testListenerRawRDFModel() throws Exception {
		ITBLGraphSession session = getDefaultSession();
		TBL.registerSession(session);
		RDFModel rdfModel = AbstractTBLSession.getModel(session);
		checkAddIsHeard(session, rdfModel);
	}

	@Test
	public void testListenerRawSelectedBaseModel() throws Exception {
		ITBLGraphSession session = getDefaultSession();
		TBL.registerSession(session);
		checkAddIsHeard(session,  session.getSelectedBaseModel());
	}

	@Ignore
	@Test
	public void testListenerRawModel() throws Exception {
		ITBLGraphSession session = getDefaultSession();
		TBL.registerSession(session);
		checkAddIsHeard(session,  session.getModel());
	}

	private void checkAddIsHeard(ITBLGraphSession session, final Model baseModel) {
		Node type = RDF.type.asNode();
		// The pattern matches any triple whose predicate is rdf:type, so adding (type, type, type)
		// must reach this listener.
		Triple tm = Triple.create(Node.ANY, type, Node.ANY);
		Triple toAdd = Triple.create(type, type, type);
		session.addListener(tm, this);
		expectAdd();
		baseModel.getGraph().add(toAdd);
		// expectDelete first calls doneExpect, which fails the test if the preceding add was not
		// heard.
		expectDelete();
		baseModel.getGraph().delete(toAdd);
		doneExpect();
		// Unregistering here is the only place the listener tests end their session.
		TBL.unregisterSession();
	}

	private boolean expecting = false;
	
	private boolean expectingAdd = true;
	
	private boolean found = true;

	/**
	 * It fails only while an expectation is armed, then resets found so the next expectation
	 * starts clean.
	 */
	private void doneExpect() {
		if (expecting) {
			if (!found) 
				Assert.fail("No " + (expectingAdd ? "add" : "delete") + " occurred");
		}
		expecting = false;
		found = false;
	}

	private void expectDelete() {
		doneExpect();
		expecting = true;
		expectingAdd = false;
		found = false;
	}


	private void expectAdd() {
		doneExpect();
		expecting = true;
		expectingAdd = true;
		found = false;
	}

	/**
	 * found is set only when both checks pass, because Assert.fail throws.
	 */
	public void add(Triple t) {
		if (!expecting) Assert.fail("Unexpected add");
		if (!expectingAdd) Assert.fail("Add but delete expected");
		found = true;
	}

	public void delete(Triple t) {
		if (!expecting) Assert.fail("Unexpected delete");
		if (expectingAdd) Assert.fail("Delete but add expected");
		found = true;
	}

}
