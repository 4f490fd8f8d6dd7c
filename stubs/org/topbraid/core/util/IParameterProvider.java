/* Stand-in for the maker's org.topbraid.core.util.IParameterProvider (the maker's library is not available): named request parameters. */
package org.topbraid.core.util;

import java.util.Iterator;

public interface IParameterProvider {

	/**
	 * @return the value, or null if absent
	 */
	String getParameter(String name);

	Iterator<String> listParameterNames();
}
