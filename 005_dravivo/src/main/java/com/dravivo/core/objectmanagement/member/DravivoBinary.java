package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for non-persistent binary property of a business object instance.
 * 
 * In Dravivo models, such non-persistent properties are used to temporarily store
 * the data or to upload files from the client side.
 *
 * In Java code, use a setValue(IContext, InputStream) method to change the value of the property. 
 */
public interface DravivoBinary extends IDravivoObjectMember<InputStream> {

	/**
	 * Changes value of this binary property.
	 * 
	 * @param context the transaction context
	 * @param value the new value, or null if you want to clear the property.
	 * 
	 * @see #getValue(IContext)
	 */
	public void setValue(IContext context, byte[] value);
	
	/**
	 * Copies value of this binary property to the given stream.
	 * 
	 * This method is preferred method to access value when client code does
	 * this on large amount of data, because it does not require allocation of big byte buffers. 
	 * This method doesn't close ouputStream after the end of operation.
	 * 
	 * @param context the transaction context
	 * @param outputStream copy data to this stream
	 * 
	 * @throws IllegalArgumentException if outputStream is null
	 * 
	 * @see #getValue(IContext)
	 * @see #setValue(IContext, byte[])
	 */
	public void retrieveValue(IContext context, OutputStream outputStream);
	
	/**
	 * Copies data from the given input stream to the storage for the value of this binary property.
	 * 
	 * All data would be copied from the stream.
	 * This method is preferred method to set value when client code does
	 * this on large amounts of data, because it does not require 
	 * buffering of all data in memory on this point.
	 * This method doesn't close the stream after the end of operation.
	 * 
	 * @param context the transaction context
	 * @param stream the data source, or null if you want to clear the property
	 * @param length stream length in bytes
	 * 
	 * @see #retrieveValue(IContext, OutputStream)
	 */
	public void storeValue(IContext context, InputStream stream, long length);
	
	/**
	 * Updates value of this binary property from base64 string.
	 * 
	 * @param base64content represents a base64 string of the data to store.
	 */
	public void parseAndStoreValue(IContext context, String base64content);
	
	/**
	 * Stores value of binary property as the file document 
	 * to the Dravivo database. Value will be committed to database during the context commit.
	 * 
	 * @param context the transaction context
	 * 
	 * @throws IllegalArgumentException if property has no value
	 * @throws IllegalStateException if property is transient
	 */
	public void commitValueAsFileDocument(IContext context);
	
	/**
	 * Returns the length of the value. 
	 */
	public Long getLength();
	
	/**
	 * Sets new length for the value. Value must exist in order to be able to set its length.
	 * 
	 * @param length the new length of the value
	 */
	public void setLength(Long length);
}
