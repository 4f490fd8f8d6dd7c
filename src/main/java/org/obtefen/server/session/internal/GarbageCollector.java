/*
 * Strips unreferenced statements from an RDF model and moves UsersInterestMetaClass instances into
 * the application namespace. collect first sweeps away statements not reachable from any URI
 * subject. It then removes unused blank-node and meta-class statements plus linked-graph base
 * entries, binds a TBE prefix, renames meta-class instances and stamps the version through
 * ApplicationMigrator. Both removal passes gather statements first and remove them after
 * iterating; their counts are summed as the result.
 */
package org.obtefen.server.session.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.topbraid.core.model.Renaming;
import org.topbraid.javax.iterator.Filter;
import org.topbraid.strings.Labels;

public class GarbageCollector {
	private static final String URI_SEPARATOR = "#";
	private static final String URI_UIMC = "http://server.obtefen.org/2008/ensemble#UsersInterestMetaClass";
	private static final String URI_FRAGMENT_TQGL = "-TQ-GraphLinked";
	private static final String URI_LGB = "http://www.topbraid.org/2007/01/forms.owl#linkedGraphBaseUri";

	private static final String APP_BASE_PREFIX = "TBE";
	
	/**
	 * The class keeps no instance state, so this shared instance and new ones behave alike.
	 */
	public static GarbageCollector instance = new GarbageCollector();
	
	/**
	 * Only the two removal passes add to the returned count; the later steps change the model
	 * without counting.
	 */
	public int collect(Model m, String appBaseURI) {
		int connectedCount = collectByConnected(m);
		int unusedCount = collectTobeRemoved(m);
		addReserverPrefix(m, appBaseURI);
		updateUIMCInstances(m, appBaseURI);
		ApplicationMigrator.addVersionInformation(m, appBaseURI);
		return connectedCount + unusedCount;
	}
	
	/**
	 * Breadth-first search with an ArrayList as FIFO queue; a node is marked visited when
	 * expanded, so one queued twice is expanded twice, which only re-adds the same set entries.
	 */
	private void bfs(Model m, Set<Resource> visited, Set<Statement> reachableStatements, Resource s) {
		ArrayList<Resource> bfsQ = new ArrayList<Resource>();
		bfsQ.add(s);
		do {
			s = bfsQ.remove(0);
			bfsVisit(m, s, bfsQ, reachableStatements, visited);
		} while (bfsQ.size() > 0);
	}
	
	private void bfsVisit(Model m, Resource s, ArrayList<Resource> bfsQ, Set<Statement> reachableStatements, Set<Resource> visited) {
		StmtIterator it = m.listStatements(s, null, (RDFNode) null);
		visited.add(s);
		while (it.hasNext()) {
			Statement stmt = it.nextStatement();
			reachableStatements.add(stmt);
			// Literal objects end a path; URI and blank-node objects are queued alike.
			if (stmt.getObject().isResource()) {
				Resource child = (Resource) stmt.getObject();
				if (!visited.contains( child )) {
					bfsQ.add(child); 
				}
			}
		}
	}
	
	/**
	 * Every statement with a URI subject is reachable by construction, so this pass only drops
	 * statements whose blank-node subject no chain from a URI subject reaches.
	 */
	private int collectByConnected(Model m) {
		ResIterator rit = m.listSubjects();
		Set<Resource> visited = new HashSet<Resource>((int)m.size());
		Set<Statement> reachableStatements = new HashSet<Statement>((int)m.size());
		while (rit.hasNext()) {
			Resource s = rit.nextResource();
			if (s.isURIResource()) {
				if (!visited.contains(s)) {
					bfs(m, visited, reachableStatements, s);
				}
			}
		}
		
		return deleteGarbage(m, reachableStatements);
	}

	/**
	 * The collectors only fill the set; removal waits until all three have scanned the unchanged
	 * model.
	 */
	private int collectTobeRemoved(Model mdl){
		final HashSet<Statement> stmtsTobeRemoved = new HashSet<Statement>();
		collectUnusedUserInterestMetaClassInstances(mdl, stmtsTobeRemoved);
		collectUnusedStatements(mdl, stmtsTobeRemoved);
		collectUIEditStatements(mdl, stmtsTobeRemoved);	
		deleteGarbage(mdl, new Filter<Statement>() {
			@Override
			public boolean admit(Statement check) {
				return !stmtsTobeRemoved.contains(check);
			}
		});
		return stmtsTobeRemoved.size();
	}

	private void collectUIEditStatements(Model mdl, Set<Statement> stmtsTobeRemoved){
		StmtIterator itStmts = mdl.listStatements();
		Statement stmt;
		while(itStmts.hasNext()){
			stmt = itStmts.next();
			// getURI is null for blank nodes, which the first test excludes before endsWith.
			if(stmt.getSubject().getURI() != null && 
			   stmt.getSubject().getURI().endsWith(URI_FRAGMENT_TQGL) &&   //ends with
			   stmt.getPredicate().getURI().equals(URI_LGB)){
				stmtsTobeRemoved.add(stmt);
			}
		}
	}

	
	private void collectUnusedStatements(Model mdl, Set<Statement> stmtsTobeRemoved){
		StmtIterator itStmts = mdl.listStatements();
		Statement stmt;
		while(itStmts.hasNext()){
			stmt = itStmts.next();
			// Example: _:b rdfs:label "x" is marked when no statement has _:b as object.
			if(stmt.getSubject().isAnon()){
				StmtIterator itUnusedStmts = mdl.listStatements(null, null, stmt.getSubject());
				if(!itUnusedStmts.hasNext()){ //no other statement uses this anon resource
					stmtsTobeRemoved.add(stmt);
				}
				itUnusedStmts.close();
			}
		}
	}

	/**
	 * Marks all statements about a meta-class instance that no statement names as object;
	 * instances still referenced keep theirs.
	 */
	private void collectUnusedUserInterestMetaClassInstances(Model mdl, Set<Statement> stmtsTobeRemoved){
		Resource uimc = mdl.createResource(URI_UIMC);
		StmtIterator itTypeStmts = mdl.listStatements(null, RDF.type, uimc);
		StmtIterator itResourceUsedInStmts;
		StmtIterator itResourceAsSubStmts;
		Statement stmt;
		Resource rsrc;
		while(itTypeStmts.hasNext()){
			stmt = itTypeStmts.next();
			rsrc = stmt.getSubject();
			itResourceUsedInStmts = mdl.listStatements(null, null, rsrc);
			if(!itResourceUsedInStmts.hasNext()){
				itResourceAsSubStmts = mdl.listStatements(rsrc, null, (RDFNode)null);
				while(itResourceAsSubStmts.hasNext()){
					stmtsTobeRemoved.add(itResourceAsSubStmts.next());
				}
				itResourceAsSubStmts.close();
			}
			itResourceUsedInStmts.close();
		}
	}
	
	/**
	 * Rejected statements are listed first and removed after iteration ends, because Jena does not
	 * allow changing a model while one of its iterators is in use.
	 */
	private int deleteGarbage(Model m, Filter<Statement> keep) {
		StmtIterator it = m.listStatements();
		List<Statement> toRemove = new LinkedList<Statement>();
		while (it.hasNext()) {
			Statement check = it.nextStatement();
			if (!keep.admit(check)) {
				toRemove.add(check);
			}
		}
		
		m.remove(toRemove);
		
		return toRemove.size();
	}
	
	private int deleteGarbage(Model m, final Set<Statement> reachableStatements) {
		return deleteGarbage(m, new Filter<Statement>() {
			@Override
			public boolean admit(Statement check) {
				return reachableStatements.contains(check);
			}
		});
	}

	/**
	 * Names already in the application namespace are recorded first, so each instance moved from
	 * another namespace gets an appURI# local name that avoids them.
	 */
	private void updateUIMCInstances(Model mdl, String appURI){
		Resource uimc = mdl.createResource(URI_UIMC);
		StmtIterator itTypeStmts = mdl.listStatements(null, RDF.type, uimc);
		List<Resource> resources = new ArrayList<Resource>();
		Statement stmt;
		Resource rsrc;
		Map<String, String> uimcInstances = new HashMap<String, String>();
		while(itTypeStmts.hasNext()){
			stmt = itTypeStmts.next();
			rsrc = stmt.getSubject();
			resources.add(rsrc);
			if(rsrc.getNameSpace().equals(appURI + URI_SEPARATOR)){
				uimcInstances.put(rsrc.getLocalName(), rsrc.getNameSpace()); //a renamed instance must not take its URI
			}
		}
		itTypeStmts.close();
		
		int cntr = 0;
		while(cntr < resources.size()){
			rsrc = resources.get(cntr);
			if(!rsrc.getNameSpace().equals(appURI + URI_SEPARATOR)){
				String localName = getLocalName(rsrc, uimcInstances);
				Renaming.renameResource(rsrc, 
										appURI +  URI_SEPARATOR +
										localName);
			}
			cntr++;
		}
	}
	
	/**
	 * Appends # only when Labels.isNCName accepts the last character of appBaseURI, otherwise
	 * binds the base as is; an empty appBaseURI makes charAt throw.
	 */
	private void addReserverPrefix(Model mdl, String appBaseURI){
		mdl.setNsPrefix(APP_BASE_PREFIX, (!Labels.isNCName(appBaseURI.charAt(appBaseURI.length() - 1))) 
												? appBaseURI 
												: appBaseURI + URI_SEPARATOR);
	}

	/**
	 * Keeps the local name unless a different namespace holds it, then tries name0, name1, and so
	 * on. Example: with Foo held by the application namespace, other#Foo tries Foo0; if free, Foo0
	 * is recorded for other's namespace and returned, so later instances avoid it.
	 */
	private String getLocalName(Resource rsrc, Map<String, String> uimcInstances){
		String localName = rsrc.getLocalName();
		String ns = rsrc.getNameSpace();
		int cntr = 0;
		while(uimcInstances.containsKey(localName) && !uimcInstances.get(localName).equals(ns)){
			localName = rsrc.getLocalName() + cntr;
			cntr++;
		}
		uimcInstances.put(localName, rsrc.getNameSpace());
		return localName;
	}
	
}
