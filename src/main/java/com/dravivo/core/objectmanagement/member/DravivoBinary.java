/*
 * Binary member whose value is an InputStream, with two ways to save it. setValue and
 * parseValueFromString only change the in-memory value, which commitValueAsFileDocument later
 * hands to the file document processor. storeValue and parseAndStoreValue instead commit bytes
 * straight through the connection bus and then update the owner's change-tracking attributes.
 * Reads go through external storage rather than the in-memory stream: parseValueToString loads the
 * file document, and retrieveValue copies the stored field into a caller's stream.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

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
	 * Only setValue(byte[]) and setLength update this; storeValue and parseAndStoreValue leave it
	 * unchanged.
	 */
	private long length; // length of the actual binary file
	
	public DravivoBinary(String name) {
		super(name);
	}
	
	public DravivoBinary(String name, boolean isVirtual, String virtualActionName) {
		super(name, isVirtual, virtualActionName);
	}
	
	public DravivoBinary(IMetaPrimitive metaObject) {
		super(metaObject);
	}
			
	public void setValue(IContext context, byte[] data) {
		setValue(context, new ByteArrayInputStream(data));
		// This runs after the inherited setValue, so if the access check or validation throws, the
		// previous length is kept.
		this.length = data.length;
	}
	
	/**
	 * Ignores the in-memory value and Base64-encodes the stored file document. Any logged failure
	 * falls through to the throw below, so this never returns null.
	 */
	@Override
	public String parseValueToString(IContext context) {
		InputStream is = null;
		try {
			is = getComponent().fileDocumentProcessor().getFileDocument(context, getMxObject());
			byte[] bytes = IOUtils.toByteArray(is);
			byte[] bout = Base64.encodeBase64(bytes);
	
			return new String(bout, "UTF-8");
		} catch (DravivoRuntimeException e) {
			getComponent().core().getLogger("Core").error("Error retrieving string value for filedocument", e);
		} catch (IOException e) {
			getComponent().core().getLogger("Core").error("Error retrieving string value for filedocument", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		throw new DravivoRuntimeException("Error retrieving string value for filedocument '" + getMxObject().getType() + 
				"." + this.getName() + "' (guid: " + getMxObject().getId().toLong() + ")");
	}
				
	/**
	 * Closes both streams, including the caller's out, even on success. A null stream from the bus
	 * copies nothing.
	 */
	public void retrieveValue(IContext context, OutputStream out) {
		InputStream is = getComponent().connectionBus().retrieveBinaryField(context, getMxObject(), this.getName());
		try {
			if (is != null) {
				IOUtils.copy(is, out);
			}
		} catch (IOException e) {
			getComponent().core().getLogger("Core").error(e);
			throw new DravivoRuntimeException("Error retrieving binary value for '" + getMxObject().getType() + "." + this.getName() + "'");
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Commits the binary directly,
	 * Thus no commit of the dravivo object is required to save the content of the file
	 */
	public void storeValue(IContext context, InputStream is, long contentLength) {
		if (isVirtual()) {
			throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
		}
		try {
			// The stream is closed in the finally block even if the commit throws, so callers must
			// not reuse it.
			getComponent().connectionBus().commitBinaryField(context, getMxObject(), this.getName(), is, contentLength);
		} finally {
			// always close stream after commit
			IOUtils.closeQuietly(is);
		}
		
		// when storing content directly, the changedDate and changedBy values must be updated here
		if (getMxObject().hasChangedDateAttribute()) {
			// Uses a sudo clone so the change-tracking attributes are written even when the caller
			// lacks write access to them.
			getMxObject().setValue(context.createSudoClone(), "changedDate", new Date());
		}
		if (getMxObject().hasChangedByAttribute()) {
			getMxObject().setValue(context.createSudoClone(), 
					"System.changedBy", 
					context.getSession().getUser().getDravivoObject().getId());
		}
	}
	
	/**
	 * Decoding follows standard Base64, so every 4 input characters yield up to 3 bytes;
	 * parseValueFromString uses this for the in-memory value.
	 */
	@Override
	public InputStream getValueFromString(String newValue) {
		// This input is decoded from Base64, as parseAndStoreValue decodes its string.
		byte[] bytes = Base64.decodeBase64(newValue.getBytes());
		return new ByteArrayInputStream(bytes);
	}

	public void parseAndStoreValue(IContext context, String newValue) {
		if (isVirtual()) {
			throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
		}
		byte[] bytes = Base64.decodeBase64(newValue.getBytes());
		// Passes the decoded byte count as the content length; for example, 8 Base64 characters
		// give at most 6 bytes.
		storeValue(context, new ByteArrayInputStream(bytes), bytes.length);
	}

	public void commitValueAsFileDocument(IContext context) {
		// With no in-memory value, nothing is stored and the type check below is skipped.
		if(value == null) {
			return;
		}
		String objectType = getMxObject().getType();
		if (!getComponent().core().isSubClassOf("System.FileDocument", objectType)) {
			throw new DravivoRuntimeException("Object is of type '" + objectType + "', while it should be of type FileDocument in order to save a binary value as a file document");
		}
		// Image subtypes go to storeImage with the fixed arguments 120 and 120; other file
		// documents store the stream as is.
		if (getComponent().core().isSubClassOf("System.Image",objectType) ) {
			getComponent().fileDocumentProcessor().storeImage(context, getMxObject(), value, 120, 120);
		} else {
			getComponent().fileDocumentProcessor().storeFileDocument(context, getMxObject(), value);
		}				
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}		
}
