package org.obtefen.server.client;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

/**
 * Checks the XML returned for a request.
 */
public abstract class XMLChecker {

	protected abstract void received(Element response) throws XPathExpressionException;

}
