package com.dravivo.systemwideinterfaces.core.meta;

/**
 * An EnumValue represents meta information on a possible value of an enum.
 * An EnumValue definition is build of an enumeration, an identifier (the name as it
 * will be stored in the database) and an I18N caption key.
 * 
 */
public interface IMetaEnumValue {
	/**
	 * @return the enumeration in which this value is defined as a posible value
	 */
	public IMetaEnumeration getEnumeration();

	/**
	 * @return the identifier of this value
	 */
	public String getIdentifier();

	/**
	 * @return the i18nCaptionKey represented as String to be used to lookup with a resourceBundle
	 */
	public String getI18NCaptionKey();
	
	/**
	 * @return the filename or null when no image file
	 */
	public String getImage();
}
