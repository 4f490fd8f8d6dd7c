/* Stand-in for the maker's org.topbraid.core.change.IChangeEngine (library not available):
 * runs changes. */
package org.topbraid.core.change;

public interface IChangeEngine {

	void execute(IChange change);
}
