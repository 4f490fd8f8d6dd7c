/*
 * Runs handler tests end to end: a data file gives request parameters followed by the expected XML
 * reply. readParameters fills the shared parameters map, and readXMLData parses the rest of the
 * file. The private run then rewrites "$" qname values into node ids and looks up the handler
 * named by the "action" parameter. It feeds that handler a dummy request and response, parses the
 * written reply and compares it with the expected document through AssertXML. The session is
 * registered only while the handler runs, and thread sessions are ended after each file-based run.
 */
package org.obtefen.server;

import com.hp.hpl.jena.graph.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.junit.Assert;
import org.topbraid.core.testing.TestUtil;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.javax.util.XMLOutput;
import org.obtefen.server.handlers.AbstractHandler;
import org.obtefen.server.handlers.HandlerRegistry;
import org.obtefen.server.servlet.IHttpRequestPart;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.servlet.RecoverableClientException;
import org.obtefen.server.servlet.RequestAsRequestPart;
import org.obtefen.server.servlet.response.ResponseAsResponsePart;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class AbstractTBLTestCase extends AbstractTBSTestCase {
	
	public static final String  BASE_URI_GEOTRAVEL = "http://tests.topbraid.org/libraries/Examples/geotravel.owl";
	/** Test parameters */
	private Map<String, String> parameters;

	/**
	 * Get the value associated with some parameter key.
	 */
	protected String getParameter(String key)
	{
		// Returns null for keys the loaded data file did not define; the map only exists after one
		// of the file-based run overloads has been called.
		return parameters.get(key);
	}
	
    /**
     * Runs a fully initialized test
     * @param input A set of String's that will be exposed to the Handler through IParameterProvider
     * @param expectedResult XML and its structure and it's text values will be compared to the results of calling Handler.computeResponse
     */
	protected void run(final Map<String,String> input, final Document expectedResult) throws Throwable {
		// Uses the base class's lazily created default session, which tearDown ends after the
		// test.
		run(input, expectedResult, getDefaultSession());
	}
	
    /**
     * The parameter map is modified in place, so after this call the caller's map (usually the
     * parameters field) holds node ids instead of "$" qnames.
     */
    private void run(final Map<String, String> input, final Document expectedResult, final ITBLGraphSession session) throws InterruptedException, RecoverableClientException, TBLIOException, TBLException, IOException, ParserConfigurationException, SAXException, UnsupportedEncodingException {
        // Values starting with "$" are qnames; replace them by the node id of the expanded URI
        for(final Iterator<Map.Entry<String, String>> it = input.entrySet().iterator() ; it.hasNext() ; ) {
            final Map.Entry<String, String> e = it.next();
            final String v = e.getValue();
            // For example "$ex:Person" is expanded as "ex:Person" against the selected base model,
            // and the resulting URI's node id replaces the value; a prefix the model cannot expand
            // fails the test.
            if (v.startsWith("$")) {
                // process qname
        		final String uri = session.getSelectedBaseModel().expandPrefix(v.substring(1));
        		Assert.assertNotNull("couldn't expand qname: "+ v, uri);
                e.setValue(session.getNodeId(Node.createURI(uri)));
            }
        }
		// Read-only view over the rewritten input map, so the handler sees node ids rather than
		// qnames.
		final IParameterProvider pp = new IParameterProvider() {
			public String getParameter(final String key) {
				return input.get(key);
			}
			public Iterator<String> listParameterNames() {
				return input.keySet().iterator();
			}
		};
		
		final String action = pp.getParameter("action");
        try {
        	// Registration sits inside the try so unregisterSession in the finally runs even when
        	// the handler lookup or the XML comparison fails.
        	TBL.registerSession(session);
			final AbstractHandler handler = HandlerRegistry.getHandler(action);
			Assert.assertNotNull("No action handler for action: "+action, handler);
		
			final DummyHttpServletResponse response = new DummyHttpServletResponse();
			final DummyHttpServletRequest request = new DummyHttpServletRequest(pp);
			final IHttpRequestPart requestPart = new RequestAsRequestPart(request);
			final IHttpResponsePart responsePart = new ResponseAsResponsePart(response);
			// computeResponse runs first and its result is passed to serializeResponse, which
			// writes through the response writer into the dummy response read back below.
			handler.serializeResponse (requestPart, responsePart, handler.computeResponse (requestPart, responsePart), responsePart.getWriter());
			
			final String result = response.getResult();
			
		    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		    // External general and parameter entities are not loaded while parsing the handler's
		    // reply.
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    final DocumentBuilder builder = factory.newDocumentBuilder();
		    final Document doc = builder.parse(new ByteArrayInputStream(result.getBytes("UTF-8")));
            
            // With no expected document, the test only checks that a handler exists and that its
            // output parses as XML.
            if (expectedResult != null) {
                // ok stays false only when assertEquals throws, so both documents are printed to
                // stderr just on failure while the AssertionError still propagates.
                boolean ok = false;
                try {
                    AssertXML.assertEquals(expectedResult, doc);
                    ok = true;
                } finally {
                    if (!ok) {
                        System.err.println("Failure in test.");
                        System.err.println("expected:\n" + XMLOutput.toString(expectedResult));
                        System.err.println("result:\n" + XMLOutput.toString(doc));
                    }
                }
            }
        }
        finally {
            TBL.unregisterSession();
        }
	}
	
	/**
	 * Read the test XML and set up test parameters by reading XML data 
	 * and common test parameters from data file. Then run it.
	 */
	protected void run(final String partialFileName) throws Throwable  {
        // For example run("foo") loads "tests.server.obtefen.org/testdata/foo.xml".
        final String filePath = "tests.server.obtefen.org/testdata/" + partialFileName + ".xml";
		// A fresh map per run keeps parameters from an earlier data file out of this test.
		parameters = new HashMap<String, String>();
        try {
        	final Document document = readXMLData(filePath);
        	run (parameters, document);
        } finally {
        	// Ends the sessions held for this thread even when the test fails.
        	TBL.getThread2Sessions().end();
        }
	}

	/**
	 * Unlike run(String), filePath is used as given, with no directory prefix or ".xml" suffix
	 * added.
	 */
	protected void run(final String filePath, final ITBLGraphSession session) throws Throwable  {
		parameters = new HashMap<String, String>();
        try {
        	final Document document = readXMLData(filePath);
            run (parameters, document, session);
        } finally {
        	TBL.getThread2Sessions().end();
        }
	}	
	
	/**
	 * readParameters fills the parameters field as a side effect, so the map is complete before
	 * the caller passes it on.
	 */
	private Document readXMLData(final String filePath) throws Exception, ParserConfigurationException, SAXException, IOException {
		final InputStream xmlInputStream = readParameters(filePath);
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    final DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(xmlInputStream);
	}

	/**
	 * File layout: key=value lines, then one blank line, then the XML document; the returned
	 * stream holds only the XML part, as UTF-8 bytes.
	 */
	private InputStream readParameters(final String filePath) throws Exception {
		final String text = TestUtil.loadTextFile(filePath);
        final Reader reader = new StringReader(text);
        final LineNumberReader lnr = new LineNumberReader(reader);
		String line = null;
        
        // Read key => value pairs
		while(((line = lnr.readLine()) != null) && line.trim().length() > 0) {
			final int index = line.indexOf('=');
			// Splits at the first '=', so "q=a=b" gives key "q" and value "a=b". Lines with no '='
			// or starting with '=' are skipped. Only the value is trimmed, so "key = v" stores key
			// "key ".
			if(index > 0) {
				final String key = line.substring(0, index);
				final String value = line.substring(index + 1).trim();
				parameters.put(key, value);
			}
		}
		
		// Read XML data
		final StringBuffer xml = new StringBuffer();
		// line is null here only if the parameter section ran to end of file. The blank separator
		// line is already consumed. XML lines are joined with no line separators.
		while(line != null) {
			line = lnr.readLine();
			if(line != null) {
				xml.append(line);
			}
		}
		return new ByteArrayInputStream(xml.toString().getBytes("UTF-8"));
	}
}
