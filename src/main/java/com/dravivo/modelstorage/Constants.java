/*
 * Two property-name strings, one for ids and one for types, shared only within this package.
 */
package com.dravivo.modelstorage;

class Constants {

	public static final String ID_PROPERTY_NAME = "$ID";
	public static final String TYPE_PROPERTY_NAME = "$Type";
	
}
