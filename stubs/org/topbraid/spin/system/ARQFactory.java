/* Stand-in for the maker's org.topbraid.spin.system.ARQFactory (library not available): parses queries
 * (ARQ syntax) with the model's prefixes declared. The first get() puts the SPARQL functions contributed
 * at extension point org.topbraid.spin.arq.functions (<function uri= class=>) into ARQ's
 * FunctionRegistry. */
package org.topbraid.spin.system;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.sparql.function.Function;
import com.hp.hpl.jena.sparql.function.FunctionRegistry;

import org.eclipse.core.runtime.IConfigurationElement;
import org.topbraid.eclipsex.bundles.GetExtensions;
import org.topbraid.eclipsex.bundles.IFoundExtension;

public class ARQFactory {

	public static final String FUNCTIONS_POINT = "org.topbraid.spin.arq.functions";

	private static ARQFactory singleton;

	private ARQFactory() {
		GetExtensions.getClassExtensions(FUNCTIONS_POINT, new IFoundExtension<Function>() {
			public FoundReturnType foundExtension(Function function, IConfigurationElement element) {
				FunctionRegistry.get().put(element.getAttribute("uri"), function.getClass());
				return FoundReturnType.IncludeAndContinue;
			}
		});
	}

	public static synchronized ARQFactory get() {
		if (singleton == null) {
			singleton = new ARQFactory();
		}
		return singleton;
	}

	public Query createQuery(Model model, String queryString) {
		Query query = new Query();
		query.getPrefixMapping().setNsPrefixes(model);
		QueryFactory.parse(query, queryString, null, Syntax.syntaxARQ);
		return query;
	}
}
