/* Stand-in for Eclipse's org.eclipse.core.runtime.Path (no Eclipse jar is used): segments plus an absolute flag. */
package org.eclipse.core.runtime;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Path implements IPath {

	public static final Path ROOT = new Path("/");

	private final boolean absolute;
	private final String[] segments;

	/**
	 * Eclipse collapses ".." segments and keeps a device prefix and a trailing separator; this
	 * stub keeps ".." as given and drops both.
	 */
	public Path(String path) {
		path = path.replace('\\', '/');
		absolute = path.startsWith("/");
		List<String> list = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (s.length() > 0 && !s.equals(".")) {
				list.add(s);
			}
		}
		segments = list.toArray(new String[list.size()]);
	}

	private Path(boolean absolute, String[] segments) {
		this.absolute = absolute;
		this.segments = segments;
	}

	public IPath append(String path) {
		return append(new Path(path));
	}

	public IPath append(IPath path) {
		String[] all = Arrays.copyOf(segments, segments.length + path.segmentCount());
		for (int i = 0; i < path.segmentCount(); i++) {
			all[segments.length + i] = path.segment(i);
		}
		return new Path(absolute, all);
	}

	public IPath removeLastSegments(int count) {
		return new Path(absolute, Arrays.copyOf(segments, Math.max(0, segments.length - count)));
	}

	public int segmentCount() {
		return segments.length;
	}

	public String segment(int index) {
		return segments[index];
	}

	public String lastSegment() {
		return segments.length == 0 ? null : segments[segments.length - 1];
	}

	public File toFile() {
		return new File(toOSString());
	}

	public String toOSString() {
		return toString().replace('/', File.separatorChar);
	}

	public String toPortableString() {
		return toString();
	}

	@Override
	public String toString() {
		return (absolute ? "/" : "") + String.join("/", segments);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Path && ((Path) o).absolute == absolute && Arrays.equals(((Path) o).segments, segments);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(segments) + (absolute ? 1 : 0);
	}
}
