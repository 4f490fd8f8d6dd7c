/*
 * Base for server tests that need a graph session on a test base URI. setUp loads the person test
 * ontology and clears state. getDefaultSession creates the session lazily for the test user.
 * tearDown ends that session and unregisters the base graph.
 */
package org.obtefen.server;

import java.net.URI;
import java.util.Iterator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.topbraid.core.TB;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ITBLGraphSession;

public abstract class AbstractTBSTestCase {

    /**
     * Answers "myUser" for every key; listing parameter names throws.
     */
    protected final static IParameterProvider theTestUserInfo = new IParameterProvider() {
		public String getParameter(final String key) {
			return "myUser";
		}
		public Iterator<String> listParameterNames() {
			throw new RuntimeException("test code");
		}
    };

    /** Default session, if created */
    private ITBLGraphSession session;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
    }
    /**
     * Testing base URI
     */
	public String baseURIString = getBaseURI();
	
    /**
     * URI type version of the testing base URI.
     */
    public URI baseURI = URI.create(baseURIString);
	
	/**
	 * Namespace version of the testing base URI, with '#' sign
	 */
	public String NS = baseURIString +"#";
	
	static int counter = 0;

	@Before
	public void setUp() throws Exception {
		TestDataUtils.needsTestOntology("http://tests.topbraid.org/core/person.n3");

        // Resets the static client session index so each test starts numbering from zero.
        AbstractTBLSession.clientSessionIdIndex = 0;
        session = null;
	}

    /**
     * Ends the default session, if any, and unregisters the base graph
     */
	@After
	public void tearDown() throws Exception {
	    // Only a session created through getDefaultSession is ended here. The assertion checks
	    // that the session manager no longer returns it, and the graph under baseURI is then
	    // unregistered.
	    if(session != null) {
	        TBL.getSessionManager().endSession(session, "N/A");
	        Assert.assertNull(TBL.getSessionManager().getSession(session.getSessionId()));
	        TB.getGraphRegistry().unregister(baseURI);
	    }
	    session = null;
	}

	protected String getBaseURI() {
		return "http://tests.topbraid.org/core/person";
	}

	/**
	 * Created on first call and reused for the rest of the test; setUp clears it before each test.
	 */
	protected ITBLGraphSession getDefaultSession() throws Exception {
		if (session == null) {
			session = startSession(baseURI);
		}
		return session;
	}

	protected ITBLGraphSession startSession(final URI uri) throws Exception  {
		// Gets the test user's info, then gets or creates the graph store for uri, then gets or
		// creates a data session on it.
		return TBL.getUserInfo(theTestUserInfo).getOrCreateCAS(uri).getOrCreateDataSession(uri);
	}
}
