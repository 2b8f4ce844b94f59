/*
 * Abstract base for a validation rule on one entity member. It holds the message key, the
 * MetaPrimitive being checked, the owning MetaObject and a type label. Subclasses set the label
 * through the protected setType in their constructors, and the label stays null until they do.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

public abstract class DataValidation implements IDataValidation {

	private String i18nMessageKey;
	private MetaPrimitive metaPrimitive;
	private MetaObject metaObject;
	/**
	 * Only subclasses can change this label, through setType.
	 */
	private String type;
	
	public DataValidation() {
		super();
		this.type = null;
	}

	public String getI18NMessageKey() {
		return i18nMessageKey;
	}

	public void setI18NMessageKey(String i18nMessageKey) {
		this.i18nMessageKey = i18nMessageKey;
	}

	@Override
	public MetaPrimitive getMetaPrimitive() {
		return metaPrimitive;
	}

	public void setMetaPrimitive(MetaPrimitive metaPrimitive) {
		this.metaPrimitive = metaPrimitive;
	}

	public MetaObject getMetaObject() {
		return metaObject;
	}

	public void setMetaObject(MetaObject metaObject) {
		this.metaObject = metaObject;
	}
	
	protected void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}	
}
