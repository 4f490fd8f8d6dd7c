/*
 * App-session test against the multilingual label base URI and a test application, both loaded as
 * test ontologies before the class runs. The helpers reopen a session on a chosen app URI and
 * check the prefix map in the reply. They also request a unique URI for a relabelled event, point
 * a resource's enable property at it in the app graph, and save the app under a new URI.
 * testGCAndEventCycle chains these steps.
 */
package org.obtefen.server.client;

import com.hp.hpl.jena.vocabulary.RDF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.uilabel.AbsMultiLingualLabelTests;

public class GCTest extends AbstractGraphTest { 
	
	static private final String USERS_INTEREST_META_CLASS = "http://server.obtefen.org/2008/ensemble#UsersInterestMetaClass";
	static private final String EnableEventProperty = "http://www.obtefen.org/2009/07/tblEventButton#enable";
	final static String START_APP = "http://testapps.topbraid.org/user-applications/TestGCApp";
	
	@BeforeClass
	public static void loadOnt() throws Exception {
		TestDataUtils.needsTestOntology(AbsMultiLingualLabelTests.BASE_URI + ".rdf");
		TestDataUtils.needsTestOntology(START_APP + ".n3");
	}

	private String newAppUri;

	/**
	 * Returns START_APP until reopen sets newAppUri; open() then starts its app session on that
	 * URI.
	 */
	@Override
	protected String appUri() {
		if (newAppUri == null)
			return START_APP;
		return newAppUri;
	}
	
	public GCTest() {
		super(AbsMultiLingualLabelTests.BASE_URI);
	}

	@Override
	protected boolean useStartAppSession() {
		return true;
	}
	
	@Test
	public void testBaseURIsAndNamespaces() throws HttpException, IOException {
		
	}
	
	/**
	 * The first rename gives no typed-in URI and expects START_APP#EventLabel, then saves the app
	 * as eg:banana. The second step reopens eg:banana, passes foo:bar as the typed-in URI, expects
	 * exactly that URI and saves as eg:banana/.
	 */
	public void testGCAndEventCycle() throws HttpException, IOException {
		// base of experiment
		String fooBar = START_APP + "#FooBar";
		String eventLabel = START_APP + "#EventLabel"; 
		String gcFooBar = "eg:needsRenaming#FooBar" ;

		reopen(START_APP, fooBar, "ignoreThisArgument", gcFooBar);

		String banana = "eg:banana";
		renameEventAndSaveAs(eventLabel, null, "EventLabel", banana, fooBar);
		reopen(banana, banana + "#EventLabel", "ignoreThisArgument", eventLabel);
		// rename it to XYZ, this time with a typedInURI
		renameEventAndSaveAs("foo:bar", "foo:bar", "XYZ", banana + "/", banana + "#EventLabel");

	}

	private void renameEventAndSaveAs(String expected, String typedInURI, String label, String newAppURI, String oldEvent) throws HttpException, IOException {
		// The createUniqueURI reply must hold the expected URI in a uniqueURI element.
		addAppAction(new XPathChecker("uniqueURI[@uri='" + expected + "']"), "createUniqueURI", getLabelAndTypedInURI(label, typedInURI));				
		post();
		// Queues one delete and two adds on the app graph; the executeChange check below expects
		// those counts, 2 added and 1 deleted.
		ctSession.appSession.delete(
				START_APP + "#b1" , 
				EnableEventProperty, 
				oldEvent);
		ctSession.appSession.add(
				START_APP + "#b1" , 
				EnableEventProperty, 
				expected);
		ctSession.appSession.add(
				expected, // resource
				RDF.type.getURI(),
				USERS_INTEREST_META_CLASS);
		ctSession.appSession.executeChange("changeExecuted[@added='2'][@deleted='1']");
		
        // Saved with force set to true; the reply must report success.
        addAppAction(new XPathChecker("applicationSaved[@success='true']"), "saveAppSession",
                        "force", "true", "newAppName", "TempTestApp", 
                        "newAppURI", newAppURI, 
                        "projectName", "testapps.topbraid.org");
        post();
	}

	/**
	 * Clearing graphSession makes open() start a new app session instead of returning early; the
	 * XPath checks apply to the start reply.
	 */
	private void reopen(String newAppURI, String newEvent, String oldNS, String oldEvent) throws HttpException, IOException {
		graphSession = null;
		newAppUri = newAppURI;
		open(
				new XPathChecker(
						"mapPrefixes/map[@ns='" + namespaceForBaseUri(newAppURI) + "'][@prefix='TBE']",
						"not(mapPrefixes/map[@ns='" + oldNS + "'])"));
		findEvent(newEvent);
		noResource(oldEvent);
	}

	private String namespaceForBaseUri(String newAppUri) {
		return null;
	}

	/**
	 * Builds name/value pairs and skips null values: ("XYZ", "foo:bar") gives label, XYZ,
	 * typedInURI, foo:bar, and ("EventLabel", null) gives label, EventLabel.
	 */
	private String[] getLabelAndTypedInURI(String label, String typedInURI) {
		List<String> rslt = new ArrayList<String>();
		if (label != null) {
			rslt.add("label");
			rslt.add(label);
		}
		if (typedInURI != null) {
			rslt.add("typedInURI");
			rslt.add(typedInURI);
		}
		return rslt.toArray(new String[]{});
	}

	private void noResource(String resource) {
	}

	private void findEvent(String event) {
	}


}
