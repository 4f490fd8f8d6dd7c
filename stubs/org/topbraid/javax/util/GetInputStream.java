/* Stand-in for the maker's org.topbraid.javax.util.GetInputStream (library not available): opens a
 * stream on demand. */
package org.topbraid.javax.util;

import java.io.IOException;
import java.io.InputStream;

public interface GetInputStream {

	InputStream open() throws IOException;
}
