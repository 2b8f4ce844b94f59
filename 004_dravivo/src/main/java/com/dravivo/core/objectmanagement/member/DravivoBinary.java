/*
 * Wraps a binary attribute of an object as a stream-valued member and moves its bytes between
 * callers, the connection bus and the file processor. Raw writes go through storeValue, which
 * commits the stream and then stamps the change date and user. Reads go through retrieveValue,
 * which copies into a caller's stream. parseValueToString and getValueFromString convert to and
 * from Base64 text. commitValueAsFileDocument saves the held value through the file processor
 * instead, and only for FileDocument types.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class DravivoBinary extends DravivoObjectMemberImpl<InputStream> {

  private static final long serialVersionUID = 5800969403019145508L;
  /**
   * Byte count recorded by setValue(IContext, byte[]) or setLength; the stream-based setters here
   * do not change it.
   */
  private long length;

  public DravivoBinary(String name) {
    super(name);
  }

  public DravivoBinary(String name, boolean isVirtual, String virtualActionName) {
    super(name, isVirtual, virtualActionName);
  }
  
  /**
   * Wraps the array in a stream for the inherited setter and records its size, so a 10-byte array
   * leaves getLength() at 10; a null array fails at bytes.length.
   */
  public void setValue(IContext context, byte[] bytes) {
    setValue(context, new ByteArrayInputStream(bytes));
    this.length = bytes.length;
  }

  @Override
  public String parseValueToString(IContext context) {
    InputStream fileStream = null;
    try {
      fileStream = getComponent().fileProcessor().getFileDocument(context, getMxObject());
      byte[] bytes = Base64.encodeBase64(IOUtils.toByteArray(fileStream));
      return new String(bytes, "UTF-8");
    }catch(DravivoRuntimeException e) {
      getComponent().core().getLogger("Core").error("Error retrieving string value for filedocument", e);
    } catch (IOException e) {
      getComponent().core().getLogger("Core").error("Error retrieving string value for filedocument", e);
    } finally {
      // Runs on success and on failure, so the document stream is closed before returning or
      // throwing.
      IOUtils.closeQuietly(fileStream);
    }
    throw new DravivoRuntimeException("Error retrieving string value for filedocument '"+getMxObject().getType()+"."+getName()+"' (guid: "+getMxObject().getId().toLong()+")");
  }

  /**
   * Copies the field's bytes from the connection bus into the caller's stream. A null result from
   * the bus copies nothing. Both streams are closed afterwards, so the caller's outputStream is no
   * longer usable after this returns.
   */
  public void retrieveValue(IContext context, OutputStream outputStream) {
    InputStream contents = getComponent().connectionBus().retrieveBinaryField(context, getMxObject(), getName());
    try {
      if (contents != null)
        IOUtils.copy(contents, outputStream);
    }
    catch(IOException e) {
      getComponent().core().getLogger("Core").error(e);
      throw new DravivoRuntimeException("Error retrieving binary value for '"+getMxObject().getType()+"."+getName()+"'");
    } finally {
      IOUtils.closeQuietly(contents);
      IOUtils.closeQuietly(outputStream);
    }
  }

  /**
   * Rejects virtual members, then commits the stream with the declared size. The input stream is
   * closed even if the commit throws. Only after a successful commit are the change date and
   * changing user set.
   */
  public void storeValue(IContext context, InputStream inputStream, long size) {
    if(isVirtual())
      throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
    
    try {
      getComponent().connectionBus().commitBinaryField(context, getMxObject(), this.getName(), inputStream, size);
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  
    // set changedby / changeddate
    if (getMxObject().hasChangedDateAttribute()) 
      getMxObject().setValue(context.getSudoContext(), "changedDate", new Date());
    
    if (getMxObject().hasChangedByAttribute()) 
      getMxObject().setValue(context.getSudoContext(), "System.changedBy", context.getSession().getUser().getDravivoObject().getId());
  }

  @Override
  public InputStream getValueFromString(String incomingValue) {
    byte[] bytes = Base64.decodeBase64(incomingValue.getBytes());
    return new ByteArrayInputStream(bytes);
  }

  public void parseAndStoreValue(IContext context, String incomingValue) {
    if(isVirtual())
      throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
    // Decodes the Base64 string form, as getValueFromString does.
    byte[] bytes = Base64.decodeBase64(incomingValue.getBytes());
    // The decoded array length becomes the size passed to storeValue.
    storeValue(context, new ByteArrayInputStream(bytes), bytes.length);
  }
  
  /**
   * Does nothing when no value is held. It throws unless the object's type is FileDocument or a
   * subtype. Image subtypes go to storeImage with fixed dimensions, and every other FileDocument
   * type goes to storeFileDocument.
   */
  public void commitValueAsFileDocument(IContext context) {
    if (value==null)
      return;
    
    String type = getMxObject().getType();
    
    if (getComponent().core().isSubClassOf("System.FileDocument", type) == false)
      throw new DravivoRuntimeException("Object is of type '"+type+"', while it should be of type FileDocument in order to save a binary value as a file document");
      
    if (getComponent().core().isSubClassOf("System.Image", type))
      getComponent().fileProcessor().storeImage(context, getMxObject(), value, 120, 120); // TODO: what about default image width/height?
    else
      getComponent().fileProcessor().storeFileDocument(context, getMxObject(), value);
  }
  
  public long getLength() {
    return length;
  }
  
  public void setLength(long length) {
    this.length = length;
  }

}
