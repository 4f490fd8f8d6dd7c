/* Stand-in for the maker's org.topbraid.sparql.SPARQLFactory (library not available). */
package org.topbraid.sparql;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Model;

public class SPARQLFactory {

	public static QueryExecution createQueryExecution(Query query, Model model) {
		return QueryExecutionFactory.create(query, model);
	}
}
