package org.obtefen.server.handlers;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.RDFNode;

import org.obtefen.server.TBL;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLHandlerUtil {
    /**
     * Creates a sub-element of the <results> element in the given
     * document, using the given tag, and returns it.
     * The new element is appended as the last child.
     */
    public static Element createResultElement(Document doc, String tagName) {
        Element resultElement = getResultElement(doc);
        Element e = doc.createElement(tagName);
        resultElement.appendChild(e);
        return e;
    }

    /**
     * Creates an element directly under the <results> element but as its first child.
     * @param doc the document
     * @param tagName the name of the new tag
     * @return the new element
     */
    public static Element createFirstResultElement(Document doc, String tagName) {
    	return createFirstResultElement(doc, tagName, false);
    }

	private static Element createFirstResultElement(Document doc, String tagName, boolean reuseExisting) {
		Element resultElement = getResultElement(doc);
        Element firstChild = (Element) resultElement.getFirstChild();
        if (reuseExisting && firstChild != null && firstChild.getNodeName().equals(tagName)) {
        	return firstChild;
        }
        Element e = doc.createElement(tagName);
        resultElement.insertBefore(e, firstChild);
        return e;
	}

    public static void createTripleElement(Element parentElement, Triple t) {
    	createTripleElement(parentElement, "triple", t);
    }
    /**
     * modifies the parent element with a child using the given tag that has attributes for the given triple
     * @param parentElement the element that get the child
     * @param tag the name to use for the child
     * @param t the triple to model as an Element
     */
    public static void createTripleElement(Element parentElement, String tag, Triple t) {
    	Element triple = parentElement.getOwnerDocument().createElement(tag);
        addField(triple, "s", t.getSubject());
        addField(triple, "p", t.getPredicate());
        addField(triple, "o", t.getObject());
        parentElement.appendChild(triple);
    }
    private static void addField(Element triple, String field, Node node) {
        if (node.isConcrete()) {
            triple.setAttribute(field, getNodeId(node));
        }
    }
    /** @return the id that should be used to represent the given node on the client */
    public static String getNodeId(Node node) {
        return TBL.getSession().getNodeId(node);
    }

	/** @return the id that should be used to represent the given node on the client */
	public static String getNodeId(RDFNode node) {
		return getNodeId(node.asNode());
	}

    /**
     * This method retrieves the <results> element (the first child) from the given DOM document.
     * If there is no such element, it will be created.
     */
    public static Element getResultElement(Document doc) {
        org.w3c.dom.Node node = doc.getFirstChild();
        if (node != null) {
            return (Element) node;
        }
        Element element = doc.createElement("results");
        doc.appendChild(element);
        return element;
    }

	/**
	 * If there is already a first result element with the given name, that is
	 * returned.  Otherwise, re-use {@link XMLHandlerUtil#createFirstResultElement(Document, String)}.
	 */
    public static Element getOrCreateFirstResultElement(Document doc, String tagName) {
		return createFirstResultElement(doc, tagName, true);
	}

}
