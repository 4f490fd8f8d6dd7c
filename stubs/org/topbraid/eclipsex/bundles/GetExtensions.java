/*
 * Stand-in for the maker's org.topbraid.eclipsex.bundles.GetExtensions (library not available):
 * instantiates the "class" of each contribution to an extension point of the host's extension registry.
 */
package org.topbraid.eclipsex.bundles;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.topbraid.eclipsex.log.Log;

public class GetExtensions {

	/**
	 * Creates the "class" of every contribution to the point and passes it with its element to the
	 * callback, until the callback answers IncludeAndStop. A class that cannot be created is logged and skipped.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void getClassExtensions(String pointId, IFoundExtension<T> callback) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(pointId)) {
			T extension;
			try {
				extension = (T) element.createExecutableExtension("class");
			} catch (CoreException e) {
				Log.logError(element.getNamespaceIdentifier(), "Extension of " + pointId + " not created", e);
				continue;
			}
			if (callback.foundExtension(extension, element) == IFoundExtension.FoundReturnType.IncludeAndStop) {
				return;
			}
		}
	}

	/** The created "class" of every contribution to the point. */
	public static <T> List<T> getAllClassExtensions(String pointId) {
		final List<T> list = new ArrayList<T>();
		getClassExtensions(pointId, new IFoundExtension<T>() {
			public FoundReturnType foundExtension(T extension, IConfigurationElement element) {
				list.add(extension);
				return FoundReturnType.IncludeAndContinue;
			}
		});
		return list;
	}
}
