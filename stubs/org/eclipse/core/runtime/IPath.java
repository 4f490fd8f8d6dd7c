/* Stand-in for Eclipse's org.eclipse.core.runtime.IPath (no Eclipse jar is used): a slash-separated path. */
package org.eclipse.core.runtime;

import java.io.File;

public interface IPath {

	IPath append(String path);

	IPath append(IPath path);

	IPath removeLastSegments(int count);

	int segmentCount();

	String segment(int index);

	String lastSegment();

	File toFile();

	String toOSString();

	String toPortableString();
}
