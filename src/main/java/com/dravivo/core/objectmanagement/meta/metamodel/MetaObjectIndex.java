/*
 * Lists the primitive attributes of one index in the order they are added, together with a model
 * GUID.
 */
package com.dravivo.core.objectmanagement.meta.metamodel;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MetaObjectIndex implements IMetaObjectIndex
	{
		/**
		 * Duplicates are kept, and getAttributes returns this live list.
		 */
		private List<MetaPrimitive> attributes = new ArrayList<MetaPrimitive>();
		private UUID modelGUID;

		public List<MetaPrimitive> getAttributes()
		{
			return attributes;
		}

		public void addAttribute(MetaPrimitive metaPrimitive)
		{
			attributes.add(metaPrimitive);
		}

		public void setModelGUID(UUID modelGUID) 
		{
			this.modelGUID = modelGUID;
		}

		public UUID getModelGUID() 
		{
			return modelGUID;
		}
	}
