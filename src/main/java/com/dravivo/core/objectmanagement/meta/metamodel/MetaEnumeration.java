/*
 * Names an enumeration and keeps its values keyed by identifier. When deserialized, it points each
 * value back at itself.
 */
package com.dravivo.core.objectmanagement.meta.metamodel;

import com.google.common.collect.Maps;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

public class MetaEnumeration implements IMetaEnumeration, Serializable
	{
		private static final long serialVersionUID = 8150023690586813871L;
		private String name;
		/**
		 * A linked map, so values iterate in insertion order. Adding a value with an existing
		 * identifier replaces the old one but keeps its original position.
		 */
		private Map<String, IMetaEnumValue> enumerationValues = Maps.newLinkedHashMap();

		public MetaEnumeration(String name)
		{
			this.name = name;
		}

		public void addEnumerationValue(IMetaEnumValue enumValue)
		{
			enumerationValues.put(enumValue.getIdentifier(), enumValue);
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public Map<String, IMetaEnumValue> getEnumValues()
		{
			// Returns the live map, so callers' changes alter this enumeration.
			return enumerationValues;
		}

		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
		{
			stream.defaultReadObject();
			// Each value must be a MetaEnumValue, since each one is cast to reattach its transient
			// back-reference.
			if(enumerationValues != null)
			{
				for(IMetaEnumValue enumValue : enumerationValues.values())
				{
					((MetaEnumValue) enumValue).setEnumeration(this);
				}
			}
		}
	}
