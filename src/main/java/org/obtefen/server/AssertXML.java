/*
 * Compares two DOM documents by element paths and selected attributes. Each element of one
 * document must have an element in the other that is reached by the same chain of tag names from
 * the root and carries equal values for the relevant attributes. The check runs in both
 * directions. Text nodes, element order and counts are not compared, so two identical expected
 * elements can both match one result element. Differences are reported through fail.
 */
package org.obtefen.server;

import junit.framework.Assert;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AssertXML
	extends Assert
{

	/**
	 * Attributes compared when relevantAttribs is unset.
	 */
	private static final String[] DEFAULT_ATTRIBS = { "uri" };
	private static final String[] DEFAULT_IGNORE_TAGS = {};
	
	/**
	 * Static settings, so a value set by one test stays in effect for later comparisons in the
	 * same JVM until set again.
	 */
	private static String[] relevantAttribs = null;
	private static String[] ignoreTags = DEFAULT_IGNORE_TAGS;

	/**
	 * Checking both directions catches elements present in only one document.
	 */
	public static void assertEquals(final Document doc1, final Document doc2) {
		assertChildNodes(doc1, doc2);
		assertChildNodes(doc2, doc1);
	}
		
	public static void setIgnoreTags(final String[] ignoreTags) {
		AssertXML.ignoreTags = ignoreTags;
	}
	
	public static void setRelevantAttribs(final String[] relevantAttribs) {
		AssertXML.relevantAttribs = relevantAttribs;
	}

	/**
	 * Always returns true; a missing node ends the check through fail inside getPath or here.
	 */
	private static boolean assertChildNodes(final Node root1, final Node root2) {
		final NodeList list = root1.getChildNodes();
		for( int i=0; i < list.getLength(); i++ ) {
			final Node node = list.item(i);
			final StringBuilder path = new StringBuilder();
			if( !getPath( node, path, root2) )
				fail("Couldn't find node "+ path + printNodeAttribs(node));
		}
		return true;
	}

	/**
	 * An absent attribute reads as "", so an element lacking "uri" matches another lacking it;
	 * uri="a" against uri="b" stops at the first mismatch.
	 */
	private static boolean checkAllAttribs(final Node node, final Node node2) {
		boolean check = true;
		final String[] attrs = relevantAttribs == null ? DEFAULT_ATTRIBS : relevantAttribs;
		for( final String attrib : attrs ) {
			final String nodeAttribValue = getNodeAttribute(node, attrib);
			final String nodeAttribValue2 = getNodeAttribute(node2, attrib);
			check = nodeAttribValue.equals(nodeAttribValue2);
			if( !check ) {
				break;
			}
		}
		return check;
	}
		
	/**
	 * Depth-first search of node2's element subtree, extending pathCompare with " > name" per
	 * level; it succeeds at the first element whose path equals origPath and whose relevant
	 * attributes match.
	 */
	private static boolean findNode(final StringBuilder origPath, final Node origNode, final Node node2, final StringBuilder pathCompare) {
		if( origPath.toString().equals( pathCompare.toString() ) ) {
			if( checkAllAttribs(origNode, node2) ) {
				return true;
			}
		}
			
		final NodeList list2 = node2.getChildNodes();

		for( int j=0; j < list2.getLength(); j++ ) {
			final Node node = list2.item(j);
			if( node instanceof Element ) {
				final StringBuilder pathCompareClone = new StringBuilder(pathCompare);
				pathCompareClone.append(" > ").append(node.getNodeName());
				if( findNode(origPath, origNode, node, pathCompareClone))			
					return true;
			}
		}
		
		return false;
	}
	

	private static String getNodeAttribute( final Node node, final String attrib ) {
		final Node attributeNode = node.getAttributes().getNamedItem(attrib);
		final String attribValue;
		if( attributeNode == null ) {
			attribValue = "";
		} else {
			attribValue = attributeNode.getNodeValue();
		}
		return attribValue;
	}
	
	/**
	 * For an element, appends " > name" to path and first checks every non-ignored child
	 * recursively, each on its own copy of the path. It then searches node2 from its root for the
	 * element itself. Non-element nodes, such as text, are accepted without comparison.
	 */
	private static boolean getPath(final Node node, final StringBuilder path, final Node node2) {
		
		if( node instanceof Element ) {									
			path.append(" > ").append(node.getNodeName());

			final NodeList childNodes = node.getChildNodes();
			
			for( int i=0; i < childNodes.getLength(); i++ ) {
				final Node child = childNodes.item(i);
				if (ignoreNode(child))
					continue;
				
				final StringBuilder pathClone = new StringBuilder(path);								
				final boolean foundPath = getPath(child, pathClone, node2);
				if( !foundPath )
					fail("Couldn't find node "+ path +" > "+ child.getNodeName() + printNodeAttribs(child));
			}

			return findNode(path, node, node2, new StringBuilder());			
		} 
		
		return true;
	}

	/**
	 * Matches by node name, so an ignored child and its whole subtree are skipped in the document
	 * being checked; the search in the other document still walks them.
	 */
	private static boolean ignoreNode(final Node node) {
		for (final String ignoreTag : ignoreTags) {
			if (node.getNodeName().equals(ignoreTag))
				return true;
		}
		return false;
	}

	private static String printNodeAttribs(final Node node) {
		final StringBuilder sb = new StringBuilder(" ");
		final NamedNodeMap nodeAttribs = node.getAttributes();
		final int numAttrs = nodeAttribs.getLength();
		for (int i=0 ; i < numAttrs ; i++) {
			final Attr attr = (Attr)nodeAttribs.item(i);
			final String attrName = attr.getNodeName();
			final String attrValue = attr.getNodeValue();
			 sb.append(attrName).append("=\"").append(attrValue).append("\" ");
		}		
		return sb.toString();	
	}
}
