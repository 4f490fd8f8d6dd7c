/*
 * Builds a readable id for a Jena node. A URI becomes a qname from the current session's model, or
 * else `<uri>` if it is shorter than MAX_LENGTH. A literal shorter than MAX_LENGTH becomes its
 * quoted lexical form followed by ^^datatype, or by @language when there is no datatype. Anything
 * still unnamed, including every blank node, gets a fallback id.
 */
package org.obtefen.server.session;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.graph.Node;

import org.obtefen.server.TBL;

public class HumanReadableNodeIdGenerator implements INodeIdGenerator {

	public static int MAX_LENGTH = 200;

	private final INodeIdGenerator longIdGenerator = new LongIdNodeIdGenerator();
	
	public String getId(Node node) {
		String rslt = null;
		String fallBackPrefix = "!";
		if (node.isURI()) {
			String uri = node.getURI();
			fallBackPrefix = "u";
			rslt = TBL.getSession().getModel().qnameFor(uri);
			if (rslt == null && uri.length() < MAX_LENGTH) {
				rslt = "<" + uri + ">";
			}
		}
		if (node.isLiteral()) {
			fallBackPrefix = "l";
			String lexForm = node.getLiteralLexicalForm();
			if (lexForm.length() < MAX_LENGTH) {
				StringBuffer sb = new StringBuffer("\"");
				sb.append(lexForm);
				sb.append("\"");
				RDFDatatype datatype = node.getLiteralDatatype();
				if (datatype != null) {
					sb.append("^^");
					sb.append(datatype.getURI());
				} else {
					String language = node.getLiteralLanguage();
					if (language != null && language.length() > 0) {
						sb.append("@");
						sb.append(language);
					}
				}
				rslt = sb.toString();
			}
		}
		if (node.isBlank()) {
			fallBackPrefix = "b";
		}
		if (rslt == null) {
			// A fallback id is "_:" plus a kind letter plus the next value of this instance's
			// counter, so the first unnamed blank node gives "_:b1". Because the counter advances
			// on every call, the same node gets a different id each time.
			rslt = "_:" + fallBackPrefix + longIdGenerator.getId(node);
		}
		return rslt;
	}

}
