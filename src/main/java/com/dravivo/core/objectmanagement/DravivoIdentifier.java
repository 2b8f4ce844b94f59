/*
 * Wraps a 64-bit object id whose top 16 bits give the entity id and whose low 48 bits give the
 * object id within that entity. Equality and hashing use only the long id, so two instances with
 * the same id are equal whatever object or component they carry. The entity id is derived in the
 * constructor and again after deserialization. The object type name is looked up from the
 * component's scheme manager on first use and then cached.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.commons.lang3.math.NumberUtils;

public class DravivoIdentifier implements IDravivoIdentifier, Serializable, Cloneable
{
	private static final long serialVersionUID = 1060710933285244550L;

	private transient final LocalComponent component;
	private final long id;

	private transient String objectType;
	/**
	 * Transient because readObject recomputes it from id.
	 */
	private transient short entityId;
	private transient IDravivoObject object;

	public DravivoIdentifier(LocalComponent component, String globalIdentifier)
	{
		this(component, getGuidFromGlobalIdentifier(globalIdentifier));
	}

	public DravivoIdentifier(LocalComponent component, long id)
	{
		this.component = component;
		this.id = id;
		generateFromGUID();
	}

	private static long getGuidFromGlobalIdentifier(String globalIdentifier)
	{
		if ((globalIdentifier == null) || ("".equals(globalIdentifier)))
		{
			throw new IllegalArgumentException("Global identifier should not be null or empty");
		}
		// Accepts either an "ID_" prefix followed by digits or a plain number, so "ID_42" and "42"
		// both give 42; after the prefix no format check runs, and a bad suffix throws
		// NumberFormatException from parseLong.
		if (globalIdentifier.startsWith("ID_")) {
			return Long.parseLong(globalIdentifier.substring(3));
		} else if(!NumberUtils.isNumber(globalIdentifier)) {
			throw new IllegalArgumentException("Global identifier should be a number (given value: " + globalIdentifier + ")");
		} else {
			return Long.parseLong(globalIdentifier);
		}
	}

	private void generateFromGUID()
	{
		// The shift brings the top 16 bits down and the cast keeps just those bits; for example,
		// id = (5L << 48) | 42 gives entity id 5 and object id 42.
		entityId = (short) (id >> 48);
	}

	@Override
	public final String getObjectType()
	{
		if (objectType == null)
		{
			objectType = component.schemeManager().getObjectType(entityId);
		}
		return objectType;
	}

	@Override
	public final IDravivoObject getObject()
	{
		return object;
	}

	@Override
	public final void setObject(IDravivoObject object)
	{
		this.object = object;
	}

	/**
	 * @return the equivalent entityId of this identifier.
	 */
	public short getEntityId()
	{
		return entityId;
	}

	@Override
	public long toLong()
	{
		return id;
	}

	/**
	 * @return the objectId part of this identifier.
	 */
	public long getObjectId()
	{
		// Masks off the top 16 bits, the part that holds the entity id.
		return 0x0000FFFFFFFFFFFFL & id;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("[DravivoIdentifier:: id=").append(this.toLong()).append(" objectType=").append(this.getObjectType());
		builder.append(" entityID=").append(this.getEntityId());
		builder.append("]");
		return builder.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Equals 31 + Long.hashCode(id), which keeps it consistent with equals comparing only id.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (other == null)
		{
			return false;
		}
		if (!(other instanceof DravivoIdentifier))
		{
			return false;
		}
		DravivoIdentifier identifier = (DravivoIdentifier) other;
		if (id != identifier.id)
		{
			return false;
		}
		return true;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		generateFromGUID();
	}
}
