/* Stand-in for the maker's org.topbraid.core.registry.IFileRegistryListener (the maker's library is not available): told of the RDF files and base URIs coming and going. */
package org.topbraid.core.registry;

import java.net.URI;

import org.eclipse.core.resources.IFile;

public interface IFileRegistryListener {

	void fileAdded(IFile file);

	void fileChanged(IFile file, URI oldURI, boolean wasPreferred);

	void fileRemoved(IFile file, URI oldURI, boolean wasPreferred);

	void uriAdded(URI uri);

	void uriChanged(URI uri, IFile oldPreferredFile);

	void uriRemoved(URI uri, IFile oldFile);
}
