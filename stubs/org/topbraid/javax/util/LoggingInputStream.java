/* Stand-in for the maker's org.topbraid.javax.util.LoggingInputStream (library not available): copies
 * every byte read from the stream into a second stream. */
package org.topbraid.javax.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LoggingInputStream extends FilterInputStream {

	private final OutputStream copy;

	public LoggingInputStream(InputStream in, OutputStream copy) {
		super(in);
		this.copy = copy;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			copy.write(b);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			copy.write(b, off, n);
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long i = 0;
		while (i < n && read() >= 0) {
			i++;
		}
		return i;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
