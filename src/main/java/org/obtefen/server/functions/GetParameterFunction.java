package org.obtefen.server.functions;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionEnv;

import javax.servlet.ServletRequest;

import org.topbraid.core.TB;
import org.topbraid.spin.arq.AbstractFunction1;

public class GetParameterFunction extends AbstractFunction1 {
	
	/**
	 * Key under which the session model must hold the ServletRequest; it is this class's fully
	 * qualified name.
	 */
	public static final String RUNTIME_OBJECT_KEY = GetParameterFunction.class.getName();

	
	/**
	 * The session model must provide the servlet request as a runtime object stored under the
	 * RUNTIME_OBJECT_KEY key.
	 * Returns the value of the parameter of a given name from the servlet request.
	 */
	@Override
	protected NodeValue exec(Node node, FunctionEnv env) {
		String key = node.getLiteralLexicalForm();
		if(TB.getSession() != null && TB.getSession().getModel() != null) {
			Object runtimeObject = TB.getSession().getModel().getRuntimeObject(RUNTIME_OBJECT_KEY);
			if(runtimeObject instanceof ServletRequest) {
				ServletRequest request = (ServletRequest) runtimeObject;
				String value = request.getParameter(key);
				// An empty parameter value is treated like an absent one.
				if(value != null && value.length() > 0) {
					return NodeValue.makeNode(Node.createLiteral(value));
				}
			}
		}
		// Null (no value) covers every miss: no session, no model, no request stored under the
		// key, or an absent or empty parameter.
		return null;
	}
}
