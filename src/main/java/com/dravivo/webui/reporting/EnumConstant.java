/*
 * Holds one enum value for a report column: a key, a caption key and an image path. The image path
 * stays null when the two-argument constructor is used.
 */
package com.dravivo.webui.reporting;

public class EnumConstant
{

	private final String key;
	private final String captionKey;
	private String imagePath;

	public EnumConstant(String key, String captionKey)
	{
		this.captionKey = captionKey;
		this.key = key;
	}

	public EnumConstant(String key, String captionKey, String imagePath)
	{
		this.captionKey = captionKey;
		this.key = key;
		this.imagePath = imagePath;
	}

	public final String getKey()
	{
		return key;
	}

	public final String getCaptionKey()
	{
		return captionKey;
	}

	public final String getImagePath()
	{
		return imagePath;
	}

}
