/*
 * Checks the poisoned-app test ontology for data that leaked in from a data session. A graph
 * counts as poisoned if any triple names a URI under a fixed foreign prefix, ignoring
 * selectedResource triples, or if any instance of UsersInterestMetaClass lives outside the app's
 * own namespace. Setup copies the file's contents to a temp file. After each test the contents are
 * restored and the graph unregistered, so every test loads the original. The tests expect the raw
 * file to be poisoned and expect it to be clean after garbage collection and after an app session
 * over the Kennedy data has been opened and ended.
 */
package org.obtefen.server;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.core.TB;
import org.topbraid.core.io.IO;
import org.topbraid.core.io.IOUtil;
import org.topbraid.jenax.graph.TripleField;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.session.ClientApplicationSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.session.UserInfo;
import org.obtefen.server.session.internal.GarbageCollector;

/**
 * Regression test that checks for data contamination in application files due to 
 * leakage across the data session/application session boundary.
 */
public class TestPoisonedApp
{
    /**
     * Serves both as the graph URI to load and, with '#' appended, as the only namespace allowed
     * for UsersInterestMetaClass instances.
     */
    private static final String     POISON_APP_BASE_URI = "http://tests.topbraid.org/tbeapps/poisoned-app";
    private static final URI        POISON = URI.create(POISON_APP_BASE_URI);
    private static final URI        KennedyFamily = URI.create("http://topbraid.org/examples/kennedys");
    private static final String     URI_UIMC = "http://server.obtefen.org/2008/ensemble#UsersInterestMetaClass";
    
    /**
     * Holds the file's original contents; tearDown writes them back so one test's changes don't
     * affect the next.
     */
    private static File     copyOfPoisonedApp;
    private static IFile    poisonedFile;
    
    /**
     * Runs once before all tests; the backup is taken before any test can modify the file.
     */
    @BeforeClass public static void setUpBeforeClass() throws Exception
    {
        TestDataUtils.needsTestOntology(POISON + ".n3");
        poisonedFile = TB.getFileRegistry().getPreferredFile(POISON);
        copyOfPoisonedApp = File.createTempFile("tbs", ".n3");
        IOUtil.copy(poisonedFile.getContents(), new FileOutputStream(copyOfPoisonedApp));
    }

    @After
    public void tearDown() throws Exception
    {
        // Restores the saved contents with no update flags and no progress monitor.
        poisonedFile.setContents(new FileInputStream(copyOfPoisonedApp), 0, null);
        
        // Clears the poisoned app from the registry so that it is reloaded from
        // the restored file.
        TB.getGraphRegistry().unregister(POISON);
    }
    
    @Test public void testCleanedFileIsGood() throws Exception
    {
        Graph g = IO.load(POISON);
        // The model wraps g, so the collector's changes apply to the same graph that is checked
        // next.
        new GarbageCollector().collect(ModelFactory.createModelForGraph(g), POISON_APP_BASE_URI);
        detailedTests("not cleaned? ", false, g);
    }
    
    /**
     * Passes always (whether GC functioning or not) so long as poisoned-app yet remains poisoned.
     */
    @Test public void testFileIsBad() throws Exception
    {
        detailedTests("poisoned app should be poisoned but isn't", true, IO.load(POISON));
    }
    
    /**
     * Fails when the poisoned-app is still poisoned after its session has been ended.
     */
    @Test public void testOpenedFileIsGood() throws Exception
    {
        ClientApplicationSession cas = new ClientApplicationSession(POISON, new UserInfo("me"))
        {
        };
        // A scratch app URI; any file left from an earlier run is removed first so the session
        // creates a fresh one.
        URI appURI = URI.create("eg:temp-test-file");
        maybeDelete(appURI);                // remove any leftover file
        
        try
        {
            // create app 
            ITBLGraphSession data = cas.getOrCreateDataSession(KennedyFamily);
            // Creates an app session from the poisoned app, bound to the Kennedy data session.
            ITBLGraphSession app = cas.getOrCreateAppSession (appURI, POISON.toString(), data);
            
            detailedTests("app graph ", false, app.getModel().getGraph());   
            // Only the app session is ended; the next assertion requires that this also ends the
            // data session.
            TBL.getSessionManager().endSession(app, "Killed in battle!");
            
            // check session are actually closed
            Assert.assertNull("Data session is not dead", TBL.getSessionManager().getSession(data.getSessionId()));
            Assert.assertNull("App session is not dead", TBL.getSessionManager().getSession(app.getSessionId()));
            
            //-- This is the main test
            detailedTests ("reopened app file is not clean ", false, IO.load(POISON));
        }
        finally
        {
            maybeDelete(appURI);        // clean up for next run
        }
    }
  
    /**
     * Returns true as soon as one subject typed as UsersInterestMetaClass has a namespace other
     * than the app base URI plus '#'.
     */
    private boolean containsEventWithoutQName(Graph g)
    {
        Model mdl = ModelFactory.createModelForGraph(g);
        Resource uimc = mdl.createResource(URI_UIMC);

        StmtIterator itTypeStmts = mdl.listStatements(null, RDF.type, uimc);
        try
        {
            while (itTypeStmts.hasNext()) 
            {
                Statement stmt = itTypeStmts.next();
                if (!stmt.getSubject().getNameSpace().equals(POISON_APP_BASE_URI + '#'))
                    return true;
            }
        }
        finally
        {
            if (itTypeStmts != null) 
                itTypeStmts.close();
        }
        
        return false;
    }


    /**
     * Scans every triple and each field of the triple, and returns true at the first URI node
     * under the foreign prefix.
     */
    private boolean containsOldData(Graph g) 
    {
        Iterator<Triple> it = g.find(Triple.ANY);
        while (it.hasNext())
        {
            Triple t = it.next();
            String predURI = t.getPredicate().getURI();
            // selected-resource triples are skipped
            if(predURI.equals("http://www.obtefen.org/2009/01/tblSM#selectedResource"))
                continue;
            for (TripleField tf : TripleField.ALL)
            {
                Node n = tf.getField(t);
                if(n.isURI())
                {
                    String uri = n.getURI();

                    if(uri.startsWith("http://demos.topquadrant.com/REI/"))
                        return true;
                }
            } 
        }
        return false;
    }
    
    private void detailedTests(String msg, boolean expected, Graph g)
    {
        try
        {
            // Both checks must match the expected value: true for a poisoned graph, false for a
            // clean one.
            Assert.assertEquals (msg+"- data", expected, containsOldData(g));             // check poisoned - semantically 
            Assert.assertEquals (msg+"- namespaces", expected, containsEventWithoutQName(g));   // check poisoned - syntactically 
        }
        catch(AssertionError e)
        {
            // On failure, dumps the whole graph to stderr as Turtle and rethrows, so the test
            // still fails.
            Model m = ModelFactory.createModelForGraph(g); 
            System.err.println(msg + "Bad Graph follows\n" + 
                               "=======\n");
            m.write(System.err, "TTL");
            System.err.println ("\n=======\n"+"End Bad Graph ");
            throw e;
        }
    }


    /**
     * Does nothing if no file is registered for the URI; otherwise unregisters the file,
     * force-deletes it and drops the cached graph.
     */
    private void maybeDelete(URI appURI) throws CoreException
    {
        IFile ifile = TB.getFileRegistry().getPreferredFile(appURI);
        if (ifile == null)
            return;

        TB.getFileRegistry().unregister(ifile);
        ifile.delete(true, null);
        TB.getGraphRegistry().unregister(appURI);
    }
}
