/* Stand-in for the maker's org.topbraid.core.UserPermissions (the maker's library is not available): what a user may read and write. */
package org.topbraid.core;

import java.net.URI;

public interface UserPermissions {

	boolean canReadGraph(URI baseURI);

	boolean canWriteGraph(URI baseURI);
}
