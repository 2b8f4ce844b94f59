/*
 * Holds a binary member value as a stream and moves it between memory, Base64 text and the
 * persistence layer. Values set in memory are wrapped in RereadableInputStream, and each get
 * builds a new reader from that wrapper, so the same content can be read more than once.
 * storeValue and retrieveValue go straight to the connection bus and bypass the in-memory value.
 * commitValueAsFileDocument writes the in-memory value through the file document processor. The
 * length field is kept apart from the stream and is filled only by the byte-array setter or
 * setLength.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoBinary;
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

public class DravivoBinaryImpl extends DravivoObjectMemberImpl<InputStream> implements DravivoBinary {

	private static final long serialVersionUID = 5800969403019145508L;
	/**
	 * Byte count of the last byte-array value; the stream setters leave it unchanged.
	 */
	private long	length;

	public DravivoBinaryImpl(String name) {
		super(name);
	}

	public DravivoBinaryImpl(String attributeName, boolean attributeIsVirtual, String metaDefaultValueAsString) {
		super(attributeName, attributeIsVirtual, metaDefaultValueAsString);
	}

	public DravivoBinaryImpl(IMetaPrimitive metaPrimitive) {
		super(metaPrimitive);
	}

	public void setValue(IContext context, byte[] newBytes) {
		setValue(context, new ByteArrayInputStream(newBytes));
		// Recorded after the value is set, because a plain stream carries no size; only this
		// overload fills in length, so a 3-byte array gives 3.
		this.length = newBytes.length;
	}

	@Override
	public void setValue(IContext context, InputStream newValue, boolean skipValidation) {
		// Wrapping lets getValue and getOriginalValue each return a new reader over the same
		// content, instead of a stream that is used up after one read.
		super.setValue(context, new RereadableInputStream(newValue), skipValidation);
	}

	@Override
	public InputStream getValue(IContext context) {
		// The cast holds because every value set through the three-argument setter is wrapped;
		// null means no value is set.
		RereadableInputStream value = (RereadableInputStream) super.getValue(context);
		return value != null ? value.createReader() : null;
	}

	@Override
	public InputStream getOriginalValue(IContext context) {
		RereadableInputStream value = (RereadableInputStream) super.getOriginalValue(context);
		return value != null ? value.createReader() : null;
	}

	@Override
	public String parseValueToString(IContext context) {
		try {
			// Reads the persisted file content, not the in-memory value, and Base64-encodes it;
			// Base64 output is ASCII, so building the string as UTF-8 leaves it unchanged.
			InputStream inputStream = getComponent().fileDocumentProcessor().getFileDocument(context, getMxObject());
			try {
				byte [] bytes = Base64.encodeBase64(IOUtils.toByteArray(inputStream));
				return new String(bytes, "UTF-8");
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		} catch (DravivoRuntimeException e) {
			getComponent().core().getLogger("Core").error("Error retrieving string value for filedocument", e);
		} catch (IOException e) {
			getComponent().core().getLogger("Core").error("Error retrieving string value for filedocument", e);
		}
		// Reached only after one of the two failures has been logged, so callers get an exception
		// naming the type, the member and the object id rather than a null result.
		throw new DravivoRuntimeException("Error retrieving string value for filedocument '"+getMxObject().getType()+"."+getName()+"' (guid: "+getMxObject().getId().toLong()+")");
	}

	public void retrieveValue(IContext context, OutputStream output) {
		InputStream input = getComponent().connectionBus().retrieveBinaryField(context, getMxObject(), getName());
		try {
			if (input != null)
			  IOUtils.copy(input, output);
		} catch (IOException e) {
			getComponent().core().getLogger("Core").error(e);
			throw new DravivoRuntimeException("Error retrieving binary value for '"+getMxObject().getType()+"."+getName()+"'");
		}
		finally {
			IOUtils.closeQuietly(input);
			// The caller's output stream is closed here as well, even when the field had no stored
			// content and nothing was copied.
			IOUtils.closeQuietly(output);
		}
	}

	public void storeValue(IContext context, InputStream input, long length) {
		// Checked first, so nothing is written for a virtual member.
		if(isVirtual())
			throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");

		try {
			getComponent().connectionBus().commitBinaryField(context, getMxObject(), getName(), input, length);
		} finally {
			// The input is closed whether or not the commit succeeds.
			IOUtils.closeQuietly(input);
		}

		// The audit attributes are written with a sudo clone of the context rather than the
		// caller's own context.
		if (getMxObject().hasChangedDateAttribute())
			getMxObject().setValue(context.createSudoClone(), "changedDate", new Date());
		if (getMxObject().hasChangedByAttribute())
			getMxObject().setValue(context.createSudoClone(), "System.changedBy", context.getSession().getUserId());
	}

	@Override
	public InputStream getValueFromString(String stringValue) {
		byte [] bytes = Base64.decodeBase64(stringValue.getBytes());
		return new ByteArrayInputStream(bytes);
	}

	public void parseAndStoreValue(IContext context, String stringValue) {
		if(isVirtual())
			throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");

		// Decoding the whole string up front gives the exact byte count that storeValue passes on
		// to the commit.
		byte [] bytes = Base64.decodeBase64(stringValue.getBytes());
		storeValue(context, new ByteArrayInputStream(bytes), bytes.length);
	}

	@Override
	public void commitValueAsFileDocument(IContext context) {
		// There is nothing to write when no in-memory value has been set.
		if (this.value == null)
			return;
		String objectType = getMxObject().getType();
		// Images are a kind of file document, so the FileDocument check comes first and the Image
		// check below then chooses the image path.
		if(!getComponent().core().isSubClassOf("System.FileDocument", objectType))
			throw new DravivoRuntimeException("Object is of type '"+objectType+"', while it should be of type FileDocument in order to save a binary value as a file document");

		// Use the image service
		if(getComponent().core().isSubClassOf(
				"System.Image", objectType))
			getComponent().fileDocumentProcessor().storeImage(context, this.getMxObject(), this.value, 120, 120);
		else
			getComponent().fileDocumentProcessor().storeFileDocument(context, this.getMxObject(), this.value);
	}

	public Long getLength() {
		return this.length;
	}

	/**
	 * newLength is unboxed into the primitive field, so it must not be null.
	 */
	public void setLength(Long newLength) {
		this.length = newLength;
	}

}
