/* Stand-in for Eclipse's org.eclipse.core.runtime.IExtensionRegistry (no Eclipse jar is used): the <extension point=...> contributions of the bundles' plugin.xml files. */
package org.eclipse.core.runtime;

public interface IExtensionRegistry {

	/** The child elements of every <extension point="extensionPointId"> of every bundle; never null. */
	IConfigurationElement[] getConfigurationElementsFor(String extensionPointId);
}
