/*
 * Walks the node names of a DOM attribute map in index order, with no removal.
 */
package org.obtefen.server.servlet;

import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;

public class NameIterator implements Iterator<String> {

	private final NamedNodeMap attr;
	private int pos = 0;

	public NameIterator(final NamedNodeMap attributes) {
		attr = attributes;
	}

	public boolean hasNext() {
		// The length is read on every call.
		return pos < attr.getLength();
	}

	public String next() {
		return attr.item(pos++).getNodeName();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
