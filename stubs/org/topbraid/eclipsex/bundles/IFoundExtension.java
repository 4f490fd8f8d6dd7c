/* Stand-in for the maker's org.topbraid.eclipsex.bundles.IFoundExtension (library not available): the callback of GetExtensions.getClassExtensions. */
package org.topbraid.eclipsex.bundles;

import org.eclipse.core.runtime.IConfigurationElement;

public interface IFoundExtension<T> {

	enum FoundReturnType {
		/** Go on with the next contribution. */
		IncludeAndContinue,
		/** Stop after this contribution. */
		IncludeAndStop
	}

	FoundReturnType foundExtension(T extension, IConfigurationElement element);
}
