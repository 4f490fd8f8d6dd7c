/* Stand-in for the maker's org.topbraid.javax.util.Pair1 (library not available): a pair of two values
 * of the same type (equals/hashCode over both, from Pair). */
package org.topbraid.javax.util;

public class Pair1<T> extends Pair<T, T> {

	public Pair1(T x, T y) {
		super(x, y);
	}
}
