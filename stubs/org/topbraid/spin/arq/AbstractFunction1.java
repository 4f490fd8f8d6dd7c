/* Stand-in for the maker's org.topbraid.spin.arq.AbstractFunction1 (library not available): an ARQ
 * function of one argument, passed evaluated; a null result leaves the value unbound. */
package org.topbraid.spin.arq;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.QueryBuildException;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.expr.ExprEvalException;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.Function;
import com.hp.hpl.jena.sparql.function.FunctionEnv;

public abstract class AbstractFunction1 implements Function {

	public void build(String uri, ExprList args) {
		if (args.size() != 1) {
			throw new QueryBuildException("Function " + uri + " takes one argument");
		}
	}

	public NodeValue exec(Binding binding, ExprList args, String uri, FunctionEnv env) {
		Node arg1 = args.get(0).eval(binding, env).asNode();
		NodeValue rslt = exec(arg1, env);
		if (rslt == null) {
			throw new ExprEvalException("No value from " + uri);
		}
		return rslt;
	}

	protected abstract NodeValue exec(Node arg1, FunctionEnv env);
}
