/* Stand-in for the maker's org.topbraid.javax.util.Pair (library not available): an immutable pair,
 * equal to another pair with equal parts. */
package org.topbraid.javax.util;

public class Pair<X, Y> {

	private final X x;

	private final Y y;

	public Pair(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public X x() {
		return x;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return (x == null ? p.x == null : x.equals(p.x)) && (y == null ? p.y == null : y.equals(p.y));
	}

	@Override
	public int hashCode() {
		return (x == null ? 0 : x.hashCode()) * 31 + (y == null ? 0 : y.hashCode());
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
