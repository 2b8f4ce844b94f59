package com.dravivo.core.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps written content in memory up to a limit and moves it to a temporary file once the limit is
 * passed. getInputStream reads the content back, also after close; the temporary file is removed
 * when that input stream is closed.
 */
public class LowMemoryOutputStream extends OutputStream {
	private static final int MEMORY_LIMIT = 1024 * 1024;

	private final File tempDirectory;
	private ByteArrayOutputStream memory = new ByteArrayOutputStream();
	private File file;
	private OutputStream fileStream;
	private boolean closed;

	/**
	 * Spills into the default temporary directory of the JVM.
	 */
	public LowMemoryOutputStream() {
		this(null);
	}

	public LowMemoryOutputStream(File tempDirectory) {
		this.tempDirectory = tempDirectory;
	}

	@Override
	public void write(int b) throws IOException {
		target(1).write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		target(len).write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		if (fileStream != null)
			fileStream.flush();
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			if (fileStream != null)
				fileStream.close();
		}
	}

	public InputStream getInputStream() throws IOException {
		if (file == null)
			return new ByteArrayInputStream(memory.toByteArray());
		flush();
		final File content = file;
		return new FileInputStream(content) {
			@Override
			public void close() throws IOException {
				super.close();
				content.delete();
			}
		};
	}

	private OutputStream target(int length) throws IOException {
		if (closed)
			throw new IOException("Stream closed");
		if (file == null && memory.size() + length > MEMORY_LIMIT) {
			if (tempDirectory != null && !tempDirectory.exists())
				tempDirectory.mkdirs();
			file = File.createTempFile("lowmemory", ".tmp", tempDirectory);
			file.deleteOnExit();
			fileStream = new BufferedOutputStream(new FileOutputStream(file));
			memory.writeTo(fileStream);
			memory = null;
		}
		return file == null ? memory : fileStream;
	}
}
