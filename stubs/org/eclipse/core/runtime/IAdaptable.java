/* Stand-in for Eclipse's org.eclipse.core.runtime.IAdaptable (no Eclipse jar is used): a parameter type only. */
package org.eclipse.core.runtime;

public interface IAdaptable {
}
