/* Stand-in for the maker's org.topbraid.javax.util.CollectionsUtil (library not available). */
package org.topbraid.javax.util;

import java.util.HashSet;
import java.util.Set;

public class CollectionsUtil {

	/** A new set with the elements in both sets; the arguments are left unchanged. */
	public static <T> Set<T> intersection(Set<T> a, Set<T> b) {
		Set<T> rslt = new HashSet<T>(a);
		rslt.retainAll(b);
		return rslt;
	}
}
