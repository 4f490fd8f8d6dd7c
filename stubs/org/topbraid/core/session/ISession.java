/* Stand-in for the maker's org.topbraid.core.session.ISession (the maker's library is not available): a session on a selected base graph. */
package org.topbraid.core.session;

import com.hp.hpl.jena.rdf.model.Model;

import java.net.URI;

import org.topbraid.core.rdf.RDFModel;

public interface ISession {

	RDFModel getModel();

	Model getSelectedBaseModel();

	URI getSelectedBaseURI();
}
