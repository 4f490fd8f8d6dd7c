package org.obtefen.server;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * A "magic" URI: the base URI of a user's copy of an application graph. It encodes the
 * application URI, the user name and the data (base) URI, and parses back into them exactly.
 */
public class MagicURI {

	private static final String PREFIX = "http://server.obtefen.org/magic?app=";

	private final String appURI;
	private final String userName;
	private final String baseURI;

	/**
	 * @param appURI the application URI
	 * @param userName the user's name
	 * @param baseURI the data URI
	 * @throws TBLException if one of the URIs is not valid
	 */
	public MagicURI(String appURI, String userName, String baseURI) throws TBLException {
		this.appURI = appURI;
		this.userName = userName;
		this.baseURI = baseURI;
		getAppURI();
		getBaseURI();
	}

	/**
	 * Parses a magic URI.
	 * @param magicURI the magic URI
	 * @throws TBLException with a {@link URISyntaxException} as its cause if it is not a magic URI
	 */
	public MagicURI(URI magicURI) throws TBLException {
		this(magicURI.toString());
	}

	/**
	 * Parses a magic URI.
	 * @param magicURI the magic URI
	 * @throws TBLException with a {@link URISyntaxException} as its cause if it is not a magic URI
	 */
	public MagicURI(String magicURI) throws TBLException {
		String[] parts = magicURI.startsWith(PREFIX) ? magicURI.substring(PREFIX.length()).split("&", -1) : new String[0];
		if (parts.length != 3 || !parts[1].startsWith("user=") || !parts[2].startsWith("data=")) {
			throw new TBLException("Not a magic URI: " + magicURI, new URISyntaxException(magicURI, "not a magic URI"));
		}
		this.appURI = decode(parts[0]);
		this.userName = decode(parts[1].substring(5));
		this.baseURI = decode(parts[2].substring(5));
	}

	public URI getMagicURI() throws TBLException {
		return uri(toString());
	}

	public URI getAppURI() throws TBLException {
		return uri(appURI);
	}

	public URI getBaseURI() throws TBLException {
		return uri(baseURI);
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public String toString() {
		return PREFIX + encode(appURI) + "&user=" + encode(userName) + "&data=" + encode(baseURI);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MagicURI && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	private static URI uri(String uri) throws TBLException {
		try {
			return new URI(uri);
		} catch (URISyntaxException e) {
			throw new TBLException(uri + " is not a valid URI", e);
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
