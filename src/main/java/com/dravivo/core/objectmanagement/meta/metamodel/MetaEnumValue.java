/*
 * Describes one value of an enumeration as an identifier, a caption key and an image name, plus a
 * back-reference to the enumeration it belongs to.
 */
package com.dravivo.core.objectmanagement.meta.metamodel;

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

import java.io.Serializable;

public class MetaEnumValue implements Serializable, IMetaEnumValue
	{
		private static final long serialVersionUID = -8190457375741805468L;
		/**
		 * Transient, so it is null after deserialization until the owning MetaEnumeration restores
		 * it through setEnumeration.
		 */
		private transient IMetaEnumeration enumeration;
		private String identifier;
		private String i18nCaptionKey;
		private String image;

		public MetaEnumValue(IMetaEnumeration enumeration, String identifier, String i18nCaptionKey, String image)
		{
			this.identifier = identifier;
			this.i18nCaptionKey = i18nCaptionKey;
			this.image = image;
			this.enumeration = enumeration;
		}

		@Override
		public final String getIdentifier()
		{
			return identifier;
		}

		@Override
		public final String getI18NCaptionKey()
		{
			return i18nCaptionKey;
		}

		public final String getImage()
		{
			return image;
		}

		@Override
		public IMetaEnumeration getEnumeration()
		{
			return enumeration;
		}

		@Override
		public String toString()
		{
			return identifier;
		}

		/**
		 * Protected so that MetaEnumeration, in the same package, can reattach the back-reference
		 * while it is read from a stream.
		 */
		protected void setEnumeration(IMetaEnumeration enumeration)
		{
			this.enumeration = enumeration;
		}
	}
