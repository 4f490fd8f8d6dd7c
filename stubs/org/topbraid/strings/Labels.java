/* Stand-in for the maker's org.topbraid.strings.Labels (library not available): the NCName character
 * classes of XML Namespaces (letters and '_' start a name; digits, '.', '-', combining characters and
 * extenders may follow). */
package org.topbraid.strings;

public class Labels {

	public static boolean isNCNameStart(char c) {
		return c == '_' || Character.isLetter(c);
	}

	public static boolean isNCName(char c) {
		if (isNCNameStart(c) || Character.isDigit(c) || c == '.' || c == '-' || c == '\u00B7') {
			return true;
		}
		int type = Character.getType(c);
		return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
				|| type == Character.ENCLOSING_MARK || type == Character.MODIFIER_LETTER;
	}

	/** A character that may appear in an NCName after its first character. */
	public static boolean isNCQNameCharacter(char c) {
		return isNCName(c);
	}
}
