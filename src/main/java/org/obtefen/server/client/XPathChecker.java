/*
 * A response checker that asserts every stored XPath expression, read as a boolean against the
 * received element, equals one expected value. The constructors fix the expressions and the
 * expected value. Each time received runs, it first appends the expressions from lateTests and
 * then asserts them in order.
 */
package org.obtefen.server.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.junit.Assert;
import org.w3c.dom.Element;

/**
 * Checks that the result matches some XPath expressions
 */
public class XPathChecker extends XMLChecker {
    /**
     * A single XPath object is built once in the static initializer and shared by every instance.
     * Anonymous subclasses also use it to read values out of a response.
     */
    public static XPath xpath;
    static {
        xpath = XPathFactory.newInstance().newXPath();
    }
    protected final List<String> xpathTests = new ArrayList<String>();
    private final boolean expectedResult;

    /**
     * With no arguments there are no expressions, so any response passes.
     */
    public XPathChecker(String... xpathWhichMustBeTrue) {
        this(true, xpathWhichMustBeTrue);
    }
    public XPathChecker(boolean expectSuccess, String... xpathWhichMustBeTrueOrFalse) {
        xpathTests.addAll(Arrays.asList(xpathWhichMustBeTrueOrFalse));
        expectedResult = expectSuccess;
    }

    @Override
    protected void received(Element el) throws XPathExpressionException {
        // Subclasses can supply expressions here that are built when the response arrives rather
        // than in the constructor.
        xpathTests.addAll(Arrays.asList(lateTests()));
        for (String test : xpathTests) {
            // The assertion message is the expression itself. With expectSuccess false, an
            // expression such as "count(x)=1" must evaluate to false.
            Assert.assertTrue(test, ((Boolean)xpath.evaluate(test, el, XPathConstants.BOOLEAN)).booleanValue() == expectedResult);
        }
    }
    protected String[] lateTests() {
        return new String[0];
    }
}
