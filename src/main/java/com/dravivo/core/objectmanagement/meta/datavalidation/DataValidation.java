package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

/**
 * Base class of the data validations defined on a member of a meta object.
 * Subclasses set their validation type through {@link #setType(String)}.
 */
public class DataValidation implements IDataValidation {

	/**
	 * Key used to look up the translated error text for this validation.
	 */
	private String i18nMessageKey;
	private MetaPrimitive metaPrimitive;
	private MetaObject metaObject;
	
	/**
	 * Stays null until a subclass constructor calls setType, so a plain DataValidation reports a
	 * null type.
	 */
	private String type = null;

	public DataValidation() {
	}
	
	public String getI18NMessageKey() {
		return i18nMessageKey;
	}

	public void setI18NMessageKey(String i18NMessageKey) {
		this.i18nMessageKey = i18NMessageKey;
	}

	@Override
	public MetaPrimitive getMetaPrimitive() {
		return metaPrimitive;
	}

	public void setMetaPrimitive(MetaPrimitive primitive) {
		metaPrimitive = primitive;
	}

	public MetaObject getMetaObject() {
		return metaObject;
	}

	public void setMetaObject(MetaObject object) {
		metaObject = object;
	}

	protected void setType(String atype) {
		type = atype;
	}
	
	public String getType() {
		return type;
	}

	@Override
	public ValidationType getValidationType() {
		return type == null ? null : "EqualsTo".equals(type) ? ValidationType.EQUALS_TO : ValidationType.valueOf(type.toUpperCase());
	}

	/**
	 * A validation without a rule of its own (unique, or an unknown rule type) lets every value
	 * pass here; uniqueness is checked when the object is committed.
	 */
	@Override
	public boolean isValid(IContext context, IDravivoObject dravivoObject, Object value) {
		return true;
	}
}
