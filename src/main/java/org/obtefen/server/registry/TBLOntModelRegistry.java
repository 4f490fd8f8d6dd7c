package org.obtefen.server.registry;

import org.topbraid.core.registry.AbstractRDFModelRegistry;

/**
 * An RDF model registry for TBL.
 * 
 * 
 */
public class TBLOntModelRegistry extends AbstractRDFModelRegistry {
	
}
