package com.dravivo;

import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * Convenience class to wrap an input stream with the length of the content.
 */
public class LengthInputStream extends ProxyInputStream
{
	/**
	 * The length is carried as given and is not checked against the wrapped stream.
	 */
	private long length;
	
	/** Constructor */
	public LengthInputStream(InputStream impl, long length)
	{
		super(impl);
		this.length = length;
	}
	
	public long getLength()
	{
		return length;
	}
}
