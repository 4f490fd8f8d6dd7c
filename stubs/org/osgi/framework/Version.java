/* Stand-in for OSGi's org.osgi.framework.Version (no OSGi jar is used): major.minor.micro[.qualifier]. */
package org.osgi.framework;

public class Version implements Comparable<Version> {

	private final int major;
	private final int minor;
	private final int micro;
	private final String qualifier;

	public Version(int major, int minor, int micro) {
		this(major, minor, micro, "");
	}

	public Version(int major, int minor, int micro, String qualifier) {
		if (major < 0 || minor < 0 || micro < 0) {
			throw new IllegalArgumentException("negative version number");
		}
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.qualifier = qualifier;
	}

	/** Parses "major[.minor[.micro[.qualifier]]]"; throws IllegalArgumentException on bad input. */
	public static Version parseVersion(String version) {
		// A null string throws NullPointerException here, whereas OSGi returns the empty version.
		String s = version.trim();
		if (s.length() == 0) {
			return new Version(0, 0, 0);
		}
		// The limit folds extra dots into the qualifier, so "1.2.3.a.b" is accepted here, whereas
		// OSGi rejects it.
		String[] parts = s.split("\\.", 4);
		try {
			return new Version(Integer.parseInt(parts[0]),
					parts.length > 1 ? Integer.parseInt(parts[1]) : 0,
					parts.length > 2 ? Integer.parseInt(parts[2]) : 0,
					parts.length > 3 ? parts[3] : "");
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid version \"" + version + "\"", e);
		}
	}

	public int compareTo(Version o) {
		if (major != o.major) {
			return major - o.major;
		}
		if (minor != o.minor) {
			return minor - o.minor;
		}
		if (micro != o.micro) {
			return micro - o.micro;
		}
		return qualifier.compareTo(o.qualifier);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + micro + (qualifier.length() > 0 ? "." + qualifier : "");
	}
}
