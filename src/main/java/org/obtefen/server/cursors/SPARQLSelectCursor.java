/*
 * Cursor over the solutions of a SPARQL SELECT query, built either from an existing Jena ResultSet
 * or lazily from a model and query text. In the lazy form the constructor only turns parameters
 * into initial variable bindings. The query is parsed and run on the first hasNext, next or
 * getResultVars call, through ensureResultSetExists and createResultSet. A
 * ConcurrentModificationException raised while reading expires the cursor, and after that it
 * reports no further rows.
 */
package org.obtefen.server.cursors;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.QuerySolutionMap;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.topbraid.core.util.IParameterProvider;
import org.topbraid.sparql.SPARQLFactory;
import org.topbraid.spin.system.ARQFactory;
import org.obtefen.server.TBL;
import org.obtefen.server.handlers.AbstractHandler;

public class SPARQLSelectCursor extends ConcurrentSafeCursor<QuerySolution, ConcurrentModificationException>  {

    private final QuerySolutionMap bindings;
	private Model queryModel;
	private String partialQuery;
	private Query query;
	private QueryExecution qexec;

    /**
     * Note: The Model of query is the model against which the query is run
     * ! Adding any additional prefixes to queryModel will be included in
     * partialQuery for execution
     * 
     * @param queryModel
     * @param partialQuery
     * @param pp parameters; those starting with "bind" become initial bindings
     */
    public SPARQLSelectCursor(final Model queryModel, final String partialQuery, final IParameterProvider pp){
    	this.bindings = new QuerySolutionMap();
    	this.queryModel = queryModel;
    	this.partialQuery = partialQuery;
        lastUsed = System.currentTimeMillis();
        // Every parameter whose name starts with bind becomes one binding: bindx with value V
        // binds variable x to the node the current session resolves from V. A value with no such
        // node aborts construction with IllegalArgumentException.
        for (Iterator<String> it = pp.listParameterNames(); it.hasNext(); ) {
        	String parameter = it.next();
        	if (parameter.startsWith("bind")) {
        		String varName = parameter.substring(4);
        		String value = AbstractHandler.getParameterNotNull(pp, parameter);
        		RDFNode node = TBL.getSession().getRDFNode(value);
        		if (node == null) {
        			throw new IllegalArgumentException("Trying to bind variable " + varName + " to unknown node " + value);
        		}
        		bindings.add(varName, node);
            }
        }
    }
    
    /**
     * The iterator is set at once, so createResultSet never runs, and queryModel and partialQuery
     * stay null.
     */
    public SPARQLSelectCursor(ResultSet rs) {
    	super(new SparqlIterator(rs));
    	this.bindings = new QuerySolutionMap();
        lastUsed = System.currentTimeMillis();
    }
    
    public List<String> getResultVars() {
    	ensureResultSetExists();
    	// The cast relies on iterator being a SparqlIterator, which every assignment in this class
    	// makes it.
    	return ((SparqlIterator) iterator).getResultVars();
    }

	@Override
	public synchronized boolean hasNext() {
        try {
            return super.hasNext();
        }
        catch (ConcurrentModificationException e) {
            expire();
            return false;
        }
    }

    @Override
	public synchronized QuerySolution next() {
        try {
            return super.next();
        }
        catch (ConcurrentModificationException e) {
            expire();
            return null;
        }
    }

    private ResultSet createResultSet() {
    	query = ARQFactory.get().createQuery(queryModel, partialQuery);
    	qexec = SPARQLFactory.createQueryExecution(query, queryModel);
    	// The bindings from the bind parameters are applied before execSelect, so the query runs
    	// with those variables already fixed.
    	qexec.setInitialBinding(bindings);
    	return qexec.execSelect();
    }
    
    @Override
    protected void ensureResultSetExists() {
        if (iterator == null) {
            iterator = new SparqlIterator(createResultSet());
        }
    }

}
