/*
 * Checks that MagicURI survives a round trip through its string form. Every combination of app
 * URI, data URI and user name from the two fixed arrays is built into a MagicURI, rendered with
 * toString, parsed back, and compared both as a whole and field by field. The inputs mix query
 * strings, fragments, percent escapes and non-http schemes.
 */
package org.obtefen.server;

import org.junit.Assert;
import org.junit.Test;

public class TestMagicURI 
{
    /**
     * Each entry serves as both an app URI and a data URI, so these strings are also paired with
     * themselves.
     */
    String[] testData =
    {
        "http://foo:8080/bar?data=http://domain.com/bar&user=falcon%5Cbar",
        "http://foo:8080/bar",
        "urn:issn:0167-6423#bar",
        "urn:issn:0167-6423:\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
        "http://foo:8080/bar#frag?with?XX",
        "http://foo:8080/bar?data=%2526http://domain.com/bar&user=falcon%5Cbar",
        "file:///abc",
        "file:///abc%20def&",
        "mailto:tester@mail.example"
    };
    
    String[] testUserData =
    {
        "falcon\\bar",
        "tester",
        "te&st?e%27r",
        "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"
    };
    
    
    /**
     * Checks every app, data and user triple: 9 × 9 × 4 = 324 round trips, and the first failure
     * stops the loop.
     */
    @Test public void testAllCombo () throws TBLException
    {
        for (int i = 0; i < testData.length; i++)
            for (int j = 0; j < testData.length; j++)
            {
                for (int k = 0; k < testUserData.length; k++)
                    testFromData(i, j, k);
            }
    }

    private void testFromData(int i, int j, int k) 
        throws TBLException
    {
        testFromData(
                testData[i],
                testData[j],
                testUserData[k]);
    }
    
    
    private void testFromData
    (String app, 
     String data,
     String user) 
        throws TBLException
    {
        try
        {
            // The constructor takes app, user, data, which is not the parameter order of this
            // helper.
            MagicURI    magic = new MagicURI(app, user, data);
            MagicURI    parsed = new MagicURI(magic.toString());

            // Beyond equality, each getter must give back exactly the original string, so any
            // change made by encoding fails here.
            Assert.assertEquals("magic", magic, parsed);
            Assert.assertEquals("appURI", app, parsed.getAppURI().toString());
            Assert.assertEquals("dataURI", data, parsed.getBaseURI().toString());
            Assert.assertEquals("user", user, parsed.getUserName());
        }
        catch (AssertionError e)
        {
            // Prints the failing combination to stderr before rethrowing, so the test still fails
            // but the inputs can be seen.
            System.err.println("app: " + app);
            System.err.println("data: " + data);
            System.err.println("user: " + user);
            throw e;
        }
    }

}
