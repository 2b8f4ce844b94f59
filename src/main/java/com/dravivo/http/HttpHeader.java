package com.dravivo.http;

/**
 * One HTTP header: a name and its value.
 */
public class HttpHeader
{
	private final String name;
	private final String value;

	public HttpHeader(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return name + ": " + value;
	}
}
