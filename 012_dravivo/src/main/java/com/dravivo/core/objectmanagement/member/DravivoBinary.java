/*
 * Binary member whose content lives outside the member's own value. Writes and raw reads go
 * through the component's connection bus, and the string form is read from the file document
 * processor and Base64-encoded. The inherited value stream, set through setValue, is what
 * commitValueAsFileDocument hands to the file document processor, with image types taking a
 * separate store call. retrieveValue and storeValue close the streams they are given, and
 * storeValue also stamps the owner's change date and changer.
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
	 * Set only by setValue(byte[]) and setLength; storeValue does not update it.
	 */
	private long length;

	public DravivoBinary(String name) {
		super(name);
	}
	
	public DravivoBinary(String name, boolean isVirtual, String actionName) {
		super(name, isVirtual, actionName);
	}
	
	/**
	 * Goes through the inherited checked setValue, so access and validation apply. length is
	 * written only after that call returns, so a rejected value keeps the old length.
	 */
	public void setValue(IContext context, byte[] value) {
		setValue(context, new ByteArrayInputStream(value));
		length = value.length;
	}

	@Override
	public String parseValueToString(IContext context) {
		InputStream fileStream = null;
		try {
			// The content comes from the stored file document, not from the value field, so a
			// value set but not yet stored is not reflected.
			fileStream = getComponent().fileDocumentProcessor().getFileDocument(context, getMxObject());
			byte[] encoded = Base64.encodeBase64(IOUtils.toByteArray(fileStream));
			// Base64 output is ASCII, so each encoded byte becomes one char; every 3 input bytes
			// become 4 chars.
			return new String(encoded, "UTF-8");
		} catch (DravivoRuntimeException mre) {
			getComponent().core().getLogger("Core").error("Error retrieving string value for filedocument", mre);
		} catch (IOException e) {
			getComponent().core().getLogger("Core").error("Error retrieving string value for filedocument", e);
		} finally {
			IOUtils.closeQuietly(fileStream);
		}
		// Reached only after a catch ran, since the try otherwise returns. The cause is logged
		// above rather than attached.
		throw new DravivoRuntimeException("Error retrieving string value for filedocument '"
				+ getMxObject().getType() + "." + getName() + "' (guid: "
				+ getMxObject().getId().toLong() + ")");
	}

	/**
	 * Copy errors are logged and rethrown. Both streams are always closed, including the
	 * caller's output stream.
	 */
	public void retrieveValue(IContext context, OutputStream stream) {
		InputStream inputStream = getComponent().connectionBus().retrieveBinaryField(context, getMxObject(), getName());
		try {
			// A null stream from the bus writes nothing, but the caller's stream is still closed.
			if (inputStream != null) {
				IOUtils.copy(inputStream, stream);
			}
		} catch (IOException e) {
			getComponent().core().getLogger("Core").error(e);
			throw new DravivoRuntimeException("Error retrieving binary value for '" + getMxObject().getType() + "." + getName() + "'");
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(stream);
		}
	}


	/**
	 * Stores the binary content through the connection bus, closes the given stream
	 * and updates the changed date and changed-by members of the owning object.
	 */

	public void storeValue(IContext context, InputStream value, long length) {

		// This check runs before the try, so a virtual member never reaches the bus and the given
		// stream is not closed in that case.
		if (isVirtual()) {
			throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
		}

		try {
			getComponent().connectionBus().commitBinaryField(context, getMxObject(), getName(), value, length);
		} finally {
			// Closing in finally releases the caller's stream even when the commit throws.
			IOUtils.closeQuietly(value);
		}

		// set the modified change and changedBy date
		if (getMxObject().hasChangedDateAttribute()) {
			getMxObject().setValue(context.getSudoContext(), "changedDate", new Date());
		}
		if (getMxObject().hasChangedByAttribute()) {
			getMxObject().setValue(context.getSudoContext(), "System.changedBy",
					context.getSession().getUser().getDravivoObject().getId());
		}
	}

	@Override
	public InputStream getValueFromString(String value) {
		// Every 4 Base64 characters decode to 3 bytes, so 8 unpadded characters give a 6-byte
		// stream.
		byte[] bytes = Base64.decodeBase64(value.getBytes());
		return new ByteArrayInputStream(bytes);
	}

	public void parseAndStoreValue(IContext context, String value) {
		// The virtual check comes before decoding, so a virtual member fails without doing the
		// work.
		if (isVirtual()) {
			throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
		}

		// Decodes the Base64 string form, as getValueFromString does.
		byte[] bytes = Base64.decodeBase64(value.getBytes());
		storeValue(context, new ByteArrayInputStream(bytes), bytes.length);
	}

	public void commitValueAsFileDocument(IContext context) {
		// With no value set there is nothing to store, and the method returns without checking the
		// type.
		if (value == null) {
			return;
		}

		// check if object is of type FileDocument before continuing
		String type = getMxObject().getType();
		// isSubClassOf lets subtypes of System.FileDocument pass. Other types throw before
		// anything is stored.
		if (!getComponent().core().isSubClassOf("System.FileDocument", type)) {
			throw new DravivoRuntimeException("Object is of type '" + type + "', while it should be of type FileDocument"
					+ " in order to save a binary value as a file document");
		}

		// generate thumbnails if object is of type image
		if (getComponent().core().isSubClassOf("System.Image", type)) {
			getComponent().fileDocumentProcessor().storeImage(context, getMxObject(), value, 120, 120);
		} else {
			// Any FileDocument that is not an Image is stored without the two 120 arguments.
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
