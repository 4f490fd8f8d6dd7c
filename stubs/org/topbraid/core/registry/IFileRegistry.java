/* Stand-in for the maker's org.topbraid.core.registry.IFileRegistry (the maker's library is not available): the RDF files of the workspace by base URI. */
package org.topbraid.core.registry;

import java.net.URI;

import org.eclipse.core.resources.IFile;

public interface IFileRegistry {

	/**
	 * @return the file defining the base URI, or null
	 */
	IFile getPreferredFile(URI baseURI);

	/**
	 * @return the base URI the file declares, or null
	 */
	URI getBaseURI(IFile file);

	boolean isModelFile(IFile file);

	/**
	 * (Re)reads the file; it becomes the preferred file of its base URI.
	 */
	void refresh(IFile file);

	void unregister(IFile file);

	void addListener(IFileRegistryListener listener);
}
