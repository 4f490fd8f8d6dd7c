/* Stand-in for Eclipse's org.eclipse.core.runtime.IConfigurationElement (no Eclipse jar is used): one child element of an <extension> in a bundle's plugin.xml. */
package org.eclipse.core.runtime;

public interface IConfigurationElement {

	String getName();

	String getAttribute(String name);

	IConfigurationElement[] getChildren(String name);

	/** The symbolic name of the bundle whose plugin.xml holds the element. */
	String getNamespaceIdentifier();

	/** Creates an instance of the class named by the attribute, with its no-argument constructor. */
	Object createExecutableExtension(String attributeName) throws CoreException;
}
