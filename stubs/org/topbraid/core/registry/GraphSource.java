/* Stand-in for the maker's org.topbraid.core.registry.GraphSource (the maker's library is not available): where a registered graph came from. */
package org.topbraid.core.registry;

public interface GraphSource<T> {
}
