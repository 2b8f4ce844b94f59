package com.dravivo;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream whose length is known before it is read, for drivers that want the length of a binary
 * parameter.
 */
public class LengthAwareInputStream extends FilterInputStream {
	private final long length;

	public LengthAwareInputStream(InputStream in, long length) {
		super(in);
		this.length = length;
	}

	public long getLength() {
		return length;
	}
}
