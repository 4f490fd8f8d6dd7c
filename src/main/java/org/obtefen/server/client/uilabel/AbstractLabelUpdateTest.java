/*
 * Shared step for the label tests: it sets the session language, opens the graph, sends one
 * findSPO request for a single subject and checks the reply with XPath.
 */
package org.obtefen.server.client.uilabel;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.obtefen.server.client.AbstractGraphTest;
import org.obtefen.server.client.XPathChecker;

public abstract class AbstractLabelUpdateTest extends AbstractGraphTest {

    AbstractLabelUpdateTest(String base) {
        super(base);
    }

    protected void testLabel(String itemURI,
            String lang, String label) throws HttpException, IOException {
    	ctSession.setLanguage(lang);
        open();
        // For BASE_URI#i1 with label porta the first expression becomes
        // /.//resource[@uri='BASE_URI#i1'][@label='porta'], which passes only if one resource
        // element carries both that URI and that label.
        addAction(new XPathChecker(
                "/.//resource[@uri='" + itemURI + "']" + "[@label='"
                        + label + "']", "updateRDF/add/@openCursorId",
                "self::results"),
                "findSPO", "max0", "1", "subject0", encodeURI(itemURI));
        post();
    }
}
