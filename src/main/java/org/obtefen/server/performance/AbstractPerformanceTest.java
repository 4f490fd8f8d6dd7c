/*
 * Base class for timing tests against a graph. Subclasses time actions such as opening the app
 * session or posting a getServices action. Each timing becomes a tab-separated line of class name,
 * key and elapsed time, written to a shared stream that TBLTracingServlet creates for
 * ".performance".
 */
package org.obtefen.server.performance;

import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;

import org.apache.commons.httpclient.HttpException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.obtefen.server.client.AbstractGraphTest;
import org.obtefen.server.client.XPathChecker;
import org.obtefen.server.servlet.TBLTracingServlet;

public class AbstractPerformanceTest extends AbstractGraphTest {
  
  /**
   * The field is static, so all subclasses share one stream, and it is only created while null, so
   * later test classes reuse it instead of opening a new one.
   */
  protected static PrintStream stream;
  

  public AbstractPerformanceTest(String baseURI) {
    super(baseURI);
  }

  @Override
  protected boolean useStartAppSession() {
    return true;
  }

  @BeforeClass
  static public void setUpBeforeClass() throws Exception {
    if(stream == null) {
      stream = TBLTracingServlet.createDotFolderPrintStream(".performance");
    }
  }

  @AfterClass
  static public void tearDownAfterClass() throws Exception {
    stream.flush();
  }
  
  protected void performancePrint(String key, long start, long end) {
    stream.println(
        getClass().getCanonicalName() + 
        "\t" + key + 
        "\t" + NumberFormat.getInstance().format(end-start));
  }

  protected void getServices(String key, int counter, String selResource) throws HttpException, IOException {
    long start = System.currentTimeMillis();
    addAction(new XPathChecker(), key, 
        "selectedResource", encodeURI(selResource));
    post();
    long end = System.currentTimeMillis();
    performancePrint(key + counter + " - "+selResource, start, end);
  }


}
