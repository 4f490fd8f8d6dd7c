package org.obtefen.server.dictionary;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.topbraid.sparql.SPARQLFactory;
import org.topbraid.spin.system.ARQFactory;
import org.obtefen.server.util.TreeNode;

/**
 * Determines the priority of RDFS labels.
 */

public class LabelPriority {
	
    /**
     * Labels of this property and its subproperties rank above the rdfs:label tree, because that
     * subtree gets its numbers last.
     */
    public static final String SKOS_PREF_LABEL = "http://www.w3.org/2004/02/skos/core#prefLabel";
    /**
     * Kept out of the tree, so it has no priority and isLabelProperty returns false for it.
     */
    public static final String SKOS_ALT_LABEL = "http://www.w3.org/2004/02/skos/core#altLabel";
	
	/*
	 * Builds a tree from the subproperties of rdfs:label, then uses a
	 * breadth-first search over that hierarchy to set priorities.
	 */

	public class LabelPriorityNode extends TreeNode<LabelPriorityNode> implements Comparable<LabelPriorityNode>  {
		public LabelPriorityNode( String uri ) {
			super( uri );
		}

		@Override
		public int compareTo( LabelPriorityNode other ) {
			// Ordering is by URI alone.
			return getURI().compareTo( other.getURI() );
		}
	}
	
	private Map<String,Integer> labelPriorities = null;
	
	LabelPriority( Model model ) {
		labelPriorities = create(model);
	}

	LabelPriority( ResultSet rs ) {
		labelPriorities = labelPriorities( rs );
	}
	
	/**
	 * The map is stored as given; later lookups read it directly.
	 */
	LabelPriority( Map<String,Integer> labels ) {
		labelPriorities = labels;
	}

	/*
	 * Returns the preferred one of two labels
	 */
	
	public DictionaryEntry getPreferred( DictionaryEntry currentLabel, DictionaryEntry newLabel, String lang ) {
		// Try to get the current label priority. If current label is not in our priority
		// tree then it has the lowest possible priority if the new label is in the tree
		int currentLabelPriority;
		if ( currentLabel == null ) {
			currentLabelPriority = Integer.MIN_VALUE;
		}
		else {
			Integer currentP = labelPriorities.get(currentLabel.getProperty());
			currentLabelPriority = ( currentP == null ) ? Integer.MIN_VALUE : currentP;
		}
		
		if ( newLabel == null ) {
			// currentLabel may also be null but this is OK
			return currentLabel;
		}
		
		// Try to get the new label's priority. If new label is not in our priority
		// tree then it has the lowest possible priority.
		Integer newP = labelPriorities.get(newLabel.getProperty());
		int newLabelPriority = ( newP == null ) ? Integer.MIN_VALUE : newP;
		
		// Pick the most preferred label, in case of tie resolve it by choosing...
		if ( currentLabelPriority == newLabelPriority ) {
			// Same priority let's favor a certain language tie
			return untieWithLangWhenEqual( currentLabel, newLabel, lang );
		}
		else {
			// Even when the new label ranks higher, language preference can still choose; the new
			// label is passed first so it wins when language decides nothing.
			return ( currentLabelPriority < newLabelPriority ) ? untieWithLang(newLabel, currentLabel, lang) : currentLabel;
		}
	}
	
	/**
	 * Hook for equal priorities; by default only language decides.
	 */
	protected DictionaryEntry untieWithLangWhenEqual( DictionaryEntry currentLabel, DictionaryEntry newLabel, String lang ) {
		// Default behavior then only favor by language
		return untieWithLang( currentLabel, newLabel, lang );
	}
	
	public boolean isLabelProperty( String uri ) {
		return labelPriorities.get(uri) != null;
	}
	
	private ResultSet createResultset( Model model ) {
		// Each row pairs a property in the rdfs:label closure with its direct superproperty, so
		// rdfs:label itself appears only as a parent unless it has a superproperty of its own.
		String queryString = new StringBuilder()
			.append("PREFIX rdfs: <").append( RDFS.getURI() ).append("> ")
			.append("SELECT ?p ?parent ")
			.append("WHERE { ?p rdfs:subPropertyOf* rdfs:label ")
			.append(".?p rdfs:subPropertyOf ?parent }")
			.toString();
		Query query = ARQFactory.get().createQuery(model, queryString);
		QueryExecution qexec = SPARQLFactory.createQueryExecution(query,model);
		return qexec.execSelect();
	}

	private Map<String,Integer> labelPriorities( ResultSet rs ) {
		Set<LabelPriorityNode> nodes = new HashSet<LabelPriorityNode>();
		LabelPriorityNode root = new LabelPriorityNode( RDFS.label.getURI() );
		nodes.add( root );
		LabelPriorityNode skosRoot = null;

		while ( rs.hasNext() ) {
			QuerySolution s = rs.nextSolution();
			String parentProp = s.get("parent").asNode().getURI();
			LabelPriorityNode parent = new LabelPriorityNode( parentProp );
			// See if we already have parent fetch it if we do, 
			// add to list if we don't
			for ( LabelPriorityNode known : nodes ) {
				if ( parent.equals(known) ) {
					parent = known;
					break;
				}
			}
			
			if ( parentProp.equals( RDFS.label.getURI() ) ) {
				// Replace the initial root with the instance that actually holds the children.
				root = parent;
			}
			
			if ( parentProp.equals( SKOS_PREF_LABEL ) ) {
				skosRoot = parent;
			}
			
			// Process child
			String childURI = s.get("p").asNode().getURI(); 
			// skos:altLabel is left out of the hierarchy
			if ( ! childURI.equals( SKOS_ALT_LABEL ) ) {
				LabelPriorityNode child = new LabelPriorityNode(childURI);
				for ( LabelPriorityNode known : nodes ) {
					if ( child.equals(known) ) {
						child = known;
						break;
					}
				}
				nodes.add(child);
				
				// skos:prefLabel is not attached to its parent; its subtree gets its own search
				// after the rdfs:label tree.
				if ( ! child.getURI().equals( SKOS_PREF_LABEL ) ) {
					parent.addChild(child);
				}
				else {
					skosRoot = child;
				}
			}
			
			nodes.add(parent);
		} // For each row
		
		List<TreeNode<?>> result = new ArrayList<TreeNode<?>>();
		TreeNode.BFSFilter bfsFilter = new TreeNode.BFSFilter() {
			public boolean accept(String node) {
				return true;
			}

			public boolean exitOnAccept() {
				return false;
			}
		};
		TreeNode.breathFirstSearch( root, result, bfsFilter );
		// Higher numbers win, and later search order gives higher numbers, so this subtree ranks
		// above the whole rdfs:label tree.
		TreeNode.breathFirstSearch( skosRoot, result, bfsFilter );
		
		// Lastly, need to account for the fact that some labels may not have a property (blank),
		// a null property or a valid property but a local name property
		int priority = 0;
		Map<String,Integer> priorityMap = new HashMap<String,Integer>(); 
		// Numbers 0 to 3 are reserved here, so the first node from the searches gets 4.
		priority = createPriorityMap(priority, priorityMap);
		
		for ( Iterator<TreeNode<?>> iterator = result.iterator(); iterator.hasNext(); ) {
			priorityMap.put( iterator.next().getURI(), priority++ );
		}
		
		return priorityMap;
	}

	private DictionaryEntry untieWithPrefLang( DictionaryEntry currentLabel, DictionaryEntry newLabel, String lang ) {
		// Entries are not trimmed, so a space after a comma becomes part of the tag.
		String[] languages = lang.split(",");
		for ( int i = 0; i < languages.length; ++i ) {
			String currLabelLang = ( currentLabel == null ) ? "" : currentLabel.getLanguage().toLowerCase();
			String newLabelLang = ( newLabel == null ) ? "" : newLabel.getLanguage().toLowerCase();
			while ( true ) {
				String currentLanguage = languages[i].toLowerCase();
				while ( ! currentLanguage.equals("") ) {
					if ( currentLanguage.endsWith("*") ) {
						// "en-*" and "en*" both reduce to the prefix "en"; a bare "*" reduces to
						// "" and returns the current label.
						currentLanguage = currentLanguage.substring( 0, currentLanguage.length() - ( currentLanguage.endsWith("-*") ? 2 : 1 ) );
						if ( currLabelLang.startsWith(currentLanguage) ) {
							return currentLabel;
						}
						else if ( newLabelLang.startsWith(currentLanguage) ) {
							return newLabel;
						}
					}
					else {
						if ( currLabelLang.equals(currentLanguage) ) {
							return currentLabel;
						}
						else if ( newLabelLang.equals(currentLanguage) ) {
							return newLabel;
						}
					}
					// Retry the entry one subtag shorter; "en-gb-x" becomes "en-gb", then "en",
					// then "".
					currentLanguage = adjustLangLevel( currentLanguage );
				}
				// Also shorten both labels' tags, so preference "en-gb" still matches label
				// "en-us" at the "en" level; the loop ends once both tags are empty.
				currLabelLang = adjustLangLevel( currLabelLang ); 
				newLabelLang = adjustLangLevel( newLabelLang );
				if ( newLabelLang.equals("") && currLabelLang.equals("") ) {
					break;
				}
			}
		}
		
		// No entry matched either label.
		return null;
	}

	private String adjustLangLevel( String currentLanguage ) {
		String lang = "";
		int dashIndex = currentLanguage.lastIndexOf('-');  // Index of '-', if present
		if ( dashIndex > -1 ) {
			lang = currentLanguage.substring( 0, dashIndex );
		}
		return lang;
	}

	protected DictionaryEntry untieWithLang( DictionaryEntry currentLabel, DictionaryEntry newLabel, String lang ) {
		// With an empty preference, nothing matches and the rules below decide.
		lang = ( lang == null ) ? "" : lang;  // Initialize in case lang is missing
		DictionaryEntry pref = untieWithPrefLang( currentLabel, newLabel, lang );
		if ( pref != null ) {
			return pref;
		}
		else if ( currentLabel != null && currentLabel.getLanguage().equalsIgnoreCase("") ) {
			return currentLabel;
		}
		else if ( newLabel != null && newLabel.getLanguage().equalsIgnoreCase("") ) {
			return newLabel;
		}
		else {
			// Default behavior then prefer English even if other languages
			pref = untieWithPrefLang( currentLabel, newLabel, "en-*" );
			if ( pref == null ) {
				pref = ifTiedReturn(currentLabel, newLabel);
			}
			return pref;
		}
	}
	
	/**
	 * Hook for when no rule decides; by default the current label is kept.
	 */
	protected DictionaryEntry ifTiedReturn( DictionaryEntry currentLabel, DictionaryEntry newLabel ) {
		// Return current label
		return currentLabel;
	}
	
	/**
	 * Returns the next free number, 4 when called with 0.
	 */
	int createPriorityMap(int priority, Map<String, Integer> priorityMap) {
		// A null property gets the lowest priority
		priorityMap.put( null, priority++ );
		// Blank property ranks above null but below local names
		priorityMap.put( "", priority++ );
		// Local names rank above blank properties
		priorityMap.put( "localname2", priority++ );
		priorityMap.put( "localname", priority++ );
		return priority;
	}
	
	Map<String,Integer> labelPriorities() {
		return labelPriorities;
	}
	
	private Map<String, Integer> create(Model model) {
		return labelPriorities( createResultset( model ) );
	}
}
