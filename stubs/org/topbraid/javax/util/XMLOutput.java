/* Stand-in for the maker's org.topbraid.javax.util.XMLOutput (library not available): serialises DOM
 * nodes (UTF-8). */
package org.topbraid.javax.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLOutput {

	/** Looked up once, as printNode serves every servlet response; a TransformerFactory is not thread-safe. */
	private static final TransformerFactory factory = TransformerFactory.newInstance();

	public static void printNode(Node node, PrintWriter out) {
		write(node, new StreamResult(out));
		out.flush();
	}

	public static byte[] toByteArray(Document doc) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(doc, new StreamResult(out));
		return out.toByteArray();
	}

	public static String toString(Document doc) {
		StringWriter out = new StringWriter();
		write(doc, new StreamResult(out));
		return out.toString();
	}

	private static void write(Node node, Result result) {
		try {
			Transformer t;
			synchronized (factory) {
				t = factory.newTransformer();
			}
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(node), result);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}
}
