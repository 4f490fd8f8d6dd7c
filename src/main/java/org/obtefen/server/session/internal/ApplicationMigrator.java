/*
 * Upgrades an application's RDF model in place to the 3.3 layout, and only when the application
 * resource has no ensemble version statement yet. migratePre33 first stamps the version. It then
 * deletes statements that mention the listed configuration, sparqlMotion and utils resources, but
 * keeps the list memberships of three of them. From those memberships it walks back to the
 * hasStack owners of the lists and appends whichever of the three each list lacks. It then binds
 * three prefixes, merges three models loaded by URI and hands the model to GarbageCollector; no
 * step rolls back, so a failure leaves earlier changes applied.
 */
package org.obtefen.server.session.internal;

import static com.hp.hpl.jena.datatypes.xsd.XSDDatatype.XSDstring;
import static com.hp.hpl.jena.rdf.model.ResourceFactory.createProperty;
import static com.hp.hpl.jena.rdf.model.ResourceFactory.createResource;
import static com.hp.hpl.jena.vocabulary.RDF.nil;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.topbraid.core.io.IO;

public class ApplicationMigrator {

	private static final String ENSEMBLE_PREFIX = "ensemble";
	private static final String ENSEMBLE_URI 	= "http://server.obtefen.org/2008/ensemble#";
	private static final String UTILS_PREFIX 	= "utils";
	private static final String UTILS_URI 		= "http://server.obtefen.org/dynamic/utils#";
	private static final String SM_PREFIX 		= "sparqlMotion";
	private static final String SM_URI 			= "http://server.obtefen.org/dynamic/sparqlMotion#";
	
	private static final String ENSEMBLE_VERSION_PROP_NAME = "version";
	private static final String MIN_VERSION_REQUIRED       = "3.3.0";

	/**
	 * Each base URI is loaded with IO.load, and all of its statements are merged into the
	 * application model.
	 */
	private static final String[] CONFIG_SM_UTILS_BASE_URIS = {"http://server.obtefen.org/dynamic/configPopup",
		   													   "http://server.obtefen.org/dynamic/sparqlMotion",
		   													   "http://server.obtefen.org/dynamic/utils"};
	
	private static final Resource CONFIG_RELAY       = createResource("http://server.obtefen.org/2008/ensemble#configurationRelay");
	private static final Resource CONFIG_EVENT_RELAY = createResource("http://server.obtefen.org/2008/ensemble#configurationEventRelay");
	private static final Resource SHOW_ALL_POPUP     = createResource("http://server.obtefen.org/dynamic/utils#showAllPopup");
	private static final Property HAS_STACK          = createProperty("http://server.obtefen.org/2008/ensemble#hasStack");

	/**
	 * Every statement with one of these resources as subject or object is deleted; the three also
	 * listed in exceptions keep the statements that place them in an rdf:list through rdf:first.
	 */
	private static final Resource[] offendingResources = { createResource("http://server.obtefen.org/2008/ensemble#configurationAllEvents"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationApplicationPage"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationControlsGrid"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationControlsInfo"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationDelete"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationEventDelete"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationEventPage"),
														   CONFIG_EVENT_RELAY,
														   createResource("http://server.obtefen.org/2008/ensemble#configurationEventTree"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationForm"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationListeningGrid"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationListeningInfo"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationPopup"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationPostingGrid"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationPostingInfo"),
														   CONFIG_RELAY,
														   createResource("http://server.obtefen.org/2008/ensemble#configurationTree"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationViewsGrid"),
														   createResource("http://server.obtefen.org/2008/ensemble#configurationViewsInfo"),
														   createResource("http://server.obtefen.org/dynamic/sparqlMotion#smRelay"),
														   createResource("http://server.obtefen.org/dynamic/sparqlMotion#sparqlMotionEventButton"),
														   createResource("http://server.obtefen.org/dynamic/sparqlMotion#sparqlMotionForm"),
														   createResource("http://server.obtefen.org/dynamic/sparqlMotion#sparqlMotionPopup"),
														   createResource("http://server.obtefen.org/dynamic/sparqlMotion#sparqlMotionPopupContents"),
														   createResource("http://server.obtefen.org/dynamic/sparqlMotion#topStack"),
														   createResource("http://server.obtefen.org/dynamic/utils#showAllGrid"),
														   createResource("http://server.obtefen.org/dynamic/utils#showAllPage"),
														   SHOW_ALL_POPUP };	

	/**
	 * Distinct bits of the mask built in updateList; all three together give 1 | 8 | 16 = 25,
	 * which ends a list walk early.
	 */
	private static final Integer CONFIG_RELAY_PRESENT       = 1;
	private static final Integer CONFIG_EVENT_RELAY_PRESENT = 8;
	private static final Integer SHOW_ALL_POPUP_PRESENT     = 16;
	
	private static final Hashtable<Resource, Integer> exceptionsMask = new Hashtable<Resource, Integer>(); 

	static {
		exceptionsMask.put(CONFIG_RELAY, CONFIG_RELAY_PRESENT);
		exceptionsMask.put(CONFIG_EVENT_RELAY, CONFIG_EVENT_RELAY_PRESENT);
		exceptionsMask.put(SHOW_ALL_POPUP, SHOW_ALL_POPUP_PRESENT);
	}
	/**
	 * Any resource here must also be a key of exceptionsMask, because updateList unboxes the mask
	 * value of every match.
	 */
	private static final Collection<Resource> exceptions = 
		Arrays.asList(CONFIG_RELAY,
															 CONFIG_EVENT_RELAY,
															 SHOW_ALL_POPUP);
	/**
	 * The version is written before any other step, so a second call, or one after an exception
	 * thrown part way, finds it and does nothing.
	 */
	public static void migratePre33(Model appModel, String appBaseURI){
		if(!ApplicationMigrator.isVersionSatified(appModel, appBaseURI)){
			ApplicationMigrator.addVersionInformation(appModel, appBaseURI);
			// This runs before the three models are merged, so statements they bring about these
			// resources are not removed.
			ApplicationMigrator.updateOffendingResources(appModel);
			ApplicationMigrator.addPrefixes(appModel);
			ApplicationMigrator.addConfigSMUtils(appModel);
			// Collection writes the version statement again; a model holds each statement once, so
			// no duplicate appears.
			new GarbageCollector().collect(appModel, appBaseURI);
		}
	}
	
	/**
	 * Saved rdf:first statements are taken out of each resource's trash before removal and
	 * gathered for updateAllLists. Example: for configurationRelay, (_:n rdf:first
	 * configurationRelay) stays, while (configurationRelay rdf:type X) is removed.
	 */
	private static void updateOffendingResources(Model model){
		List<Statement> savedStmtMasterList = new ArrayList<Statement>();
		for(Resource rsrc: offendingResources){
			List<Statement> stmtToBeSaved = new ArrayList<Statement>();
			List<Statement> stmtTrash = collectStatments(rsrc, model);
			if(rsrc.equals(CONFIG_RELAY) || rsrc.equals(CONFIG_EVENT_RELAY) || rsrc.equals(SHOW_ALL_POPUP)){
				StmtIterator list = model.listStatements(null, RDF.first, rsrc);
				while(list.hasNext()){
					stmtToBeSaved.add(list.next());
				}
				list.close();
			}
			stmtTrash.removeAll(stmtToBeSaved); //keeping the statements that should not be deleted.
			savedStmtMasterList.addAll(stmtToBeSaved); //keep adding the saved statements.
			// A statement linking two listed resources can sit in two trash lists; removing it the
			// second time has no effect.
			model.remove(stmtTrash); //delete the offending resources unless selected to be saved.
		}	
		updateAllLists(savedStmtMasterList, model); //updating the lists for successful migration.
	}

	/**
	 * A statement using rsrc as both subject and object, such as (r p r), is listed twice. Both
	 * iterators are drained and closed before returning, so the caller can then change the model.
	 */
	private static List<Statement> collectStatments(Resource rsrc, Model model){
		List<Statement> stmtTrash = new ArrayList<Statement>();
		StmtIterator stmtWithSubjects = model.listStatements(rsrc, null, (RDFNode)null);
		StmtIterator stmtWithObjects = model.listStatements(null, null, rsrc);
		while(stmtWithSubjects.hasNext()){
			stmtTrash.add(stmtWithSubjects.next());
		}
		stmtWithSubjects.close();
		while(stmtWithObjects.hasNext()){
			stmtTrash.add(stmtWithObjects.next());
		}
		stmtWithObjects.close();  //close the iterators
		return stmtTrash;
	}

	/**
	 * Any version value counts; it is not compared with MIN_VERSION_REQUIRED.
	 */
	private static boolean isVersionSatified(Model model, String appBaseURI){
		StmtIterator itVersion = model.listStatements(createResource(appBaseURI),
				  					   				  createProperty(ENSEMBLE_URI, ENSEMBLE_VERSION_PROP_NAME),
				  					   				  (RDFNode)null);
		if(itVersion.hasNext()){
			itVersion.close();
			return true;
		}
		itVersion.close();
		return false;
	}
	
	public static void addVersionInformation(Model m, String appBaseURI){
		m.add(createResource(appBaseURI),
			  createProperty(ENSEMBLE_URI, ENSEMBLE_VERSION_PROP_NAME), 
			  MIN_VERSION_REQUIRED, 
			  XSDstring);
	}
	
	private static void addPrefixes(Model m){
		m.setNsPrefix(ENSEMBLE_PREFIX, ENSEMBLE_URI);
		m.setNsPrefix(UTILS_PREFIX, UTILS_URI);
		m.setNsPrefix(SM_PREFIX, SM_URI);
	}

	/**
	 * Checked errors become RuntimeException, which ends the migration; base URIs loaded before
	 * the failing one stay merged.
	 */
	private static void addConfigSMUtils(Model appModel){
		for(String baseURI: CONFIG_SM_UTILS_BASE_URIS){
			try {
				Model model = ModelFactory.createModelForGraph(IO.load(new URI(baseURI)));
				appModel.add(model.listStatements());
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Owners go into a Set, so a stack reached through several saved statements is updated once.
	 */
	private static void updateAllLists(List<Statement> stmtToBeSaved, Model model){
		Set<Resource> listOwners = new HashSet<Resource>();
		for(Statement stmt: stmtToBeSaved){
			gatherLists(stmt, model, listOwners);
		}
		for(Iterator<Resource> owners = listOwners.iterator(); owners.hasNext();){
			updateList(owners.next());
		}
	}
	
	/**
	 * Walks backwards from the subject of listElement: each round follows the first statement
	 * whose rdf:rest points at the current node. A node without predecessor is the list head, and
	 * every subject pointing at it with hasStack becomes an owner. Example: owner hasStack _:a,
	 * _:a rdf:rest _:b, _:b rdf:first configurationRelay; starting at _:b the walk reaches _:a,
	 * then adds owner.
	 */
	private static void gatherLists(Statement listElement, Model model, Set<Resource> listOwners){
		StmtIterator stmts = null;
		Statement stmt;
		boolean headReached = false;
		do{
			stmts = model.listStatements(null, RDF.rest, listElement.getSubject());
			if(!stmts.hasNext()){ 
				stmts.close();
				stmts = model.listStatements(null, HAS_STACK, listElement.getSubject());
				while(stmts.hasNext()){
					stmt = stmts.next();
					listOwners.add(stmt.getSubject()); //adding the subjects of hasStack property to the list of owners.
				}
				headReached = true;
			} else {
				headReached = false;
				stmt = stmts.next();
				stmts.close();
				listElement = stmt;
			}
		}while(!headReached);
		stmts.close();
	}
	
	/**
	 * For each hasStack list of the owner, walks the nodes and sets the bit of each exception
	 * resource met, until the next node is rdf:nil or all bits are set. Missing resources are then
	 * appended after the last visited node, each on a new blank node ending in rdf:nil, in the
	 * order relay, event relay, show-all popup. Example: [x, configurationEventRelay] gives mask 8
	 * and becomes [x, configurationEventRelay, configurationRelay, showAllPopup].
	 */
	private static void updateList(Resource listOwner){
		Model model = listOwner.getModel(); //get the model which all the lists owned by the listOwner lives in.
		Resource item = null;
		Resource listHead = null;
		Resource next = null;
		StmtIterator lists = model.listStatements(listOwner, HAS_STACK, (RDFNode)null);
		StmtIterator itemList = null;
		StmtIterator partList = null;
		Statement stmt = null;
		Integer presentResult = 0;
		while(lists.hasNext()){
			stmt = lists.next();
			listHead = (Resource)stmt.getObject();
			itemList = null; //iterator for item of the rdf:list statement representing this listHead.
			item = null; //object or resource of the statement with the listHead as subject and rdf:first as predicate.
			partList = null; //iterator for rest of the rdf:list statement represented by this listHead.
			next = null; //object or resource of the statement with the listHead as subject and rdf:rest as predicate.
			presentResult = 0; //bit mask.
			do{
				itemList = model.listStatements(listHead, RDF.first, (RDFNode)null);
				item = itemList.hasNext() ? (Resource)itemList.next().getObject() : null;
				partList = model.listStatements(listHead, RDF.rest, (RDFNode)null);
				next = partList.hasNext() ? (Resource)partList.next().getObject() : null;
				if(exceptions.contains(item)) presentResult |= exceptionsMask.get(item);
				// listHead only moves to a real node, so after the last round it names the tail
				// whose rdf:rest is rdf:nil.
				if(!next.equals(nil)){
					listHead = next;
				}
				itemList.close();
				partList.close();
			}while(!next.equals(nil) &&  
					presentResult != (CONFIG_RELAY_PRESENT | CONFIG_EVENT_RELAY_PRESENT | SHOW_ALL_POPUP_PRESENT));
			/* once all the end of list has reached or all the exception resources have been found,
			 * finish updating this list and start looking at other lists.
			 */
			if((presentResult & CONFIG_RELAY_PRESENT) == 0){ //not present and needs to be added.
				/* remove the rdf:nil at the end of this list, link a new node via rdf:rest,
				 * set its rdf:first to the relay resource and end it with rdf:rest rdf:nil.
				 */
				model.remove(listHead, RDF.rest, nil); //for configurationRelay instance
				Resource annoForRelay = createResource();
				model.add(listHead, RDF.rest, annoForRelay);
				model.add(annoForRelay, RDF.first, CONFIG_RELAY);
				model.add(annoForRelay, RDF.rest, nil);
				// The new node becomes the tail, so the next missing resource is linked after it.
				listHead = annoForRelay;
			}
			if((presentResult & CONFIG_EVENT_RELAY_PRESENT) == 0){//not present and needs to be added
				model.remove(listHead, RDF.rest, nil); //for configurationEventRelay instance
				Resource annoForEventRelay = createResource();
				model.add(listHead, RDF.rest, annoForEventRelay);
				model.add(annoForEventRelay, RDF.first, CONFIG_EVENT_RELAY);
				model.add(annoForEventRelay, RDF.rest, nil);
				listHead = annoForEventRelay;
			}
			if((presentResult & SHOW_ALL_POPUP_PRESENT) == 0){//not present and needs to be added
				model.remove(listHead, RDF.rest, nil); //for showAllPopup instance
				Resource annoShowallpopup = createResource();
				model.add(listHead, RDF.rest, annoShowallpopup);
				model.add(annoShowallpopup, RDF.first, SHOW_ALL_POPUP);
				model.add(annoShowallpopup, RDF.rest, nil);
			}
		}
		lists.close();
	}
}
