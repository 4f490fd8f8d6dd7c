/* Stand-in for the maker's org.topbraid.spin.arq.AbstractFunction0 (library not available): an ARQ
 * function without arguments; a null result leaves the value unbound. */
package org.topbraid.spin.arq;

import com.hp.hpl.jena.query.QueryBuildException;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.expr.ExprEvalException;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.Function;
import com.hp.hpl.jena.sparql.function.FunctionEnv;

public abstract class AbstractFunction0 implements Function {

	public void build(String uri, ExprList args) {
		if (args.size() != 0) {
			throw new QueryBuildException("Function " + uri + " takes no arguments");
		}
	}

	public NodeValue exec(Binding binding, ExprList args, String uri, FunctionEnv env) {
		NodeValue rslt = exec(env);
		if (rslt == null) {
			throw new ExprEvalException("No value from " + uri);
		}
		return rslt;
	}

	protected abstract NodeValue exec(FunctionEnv env);
}
