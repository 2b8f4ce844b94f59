/*
 * Scala function that validates one attribute of a fixed object. The constructor captures the
 * helper, context, scope, object and validation info, and each apply call hands them, with the
 * given attribute, to AttributeValidator.validate. It returns BoxedUnit, so it suits
 * side-effect-only traversals such as foreach.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.modules.microflowengine.microflow.Scope;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class AttributeValidation extends AbstractFunction1<AttributeMeta, BoxedUnit>
		implements
			Serializable {

	public static final long serialVersionUID = 0;

	private final ObjectValueHelper helper;

	private final IContext context;

	private final Scope scope;

	private final DataValidationInfo validationInfo;

	private final DravivoObject object;

	public final void validate(final AttributeMeta attribute) {
		AttributeValidator.validate(this.helper, this.context, this.scope, this.object, attribute,
				this.validationInfo);
	}

	@Override
	public final BoxedUnit apply(final AttributeMeta v1) {
		validate((AttributeMeta) v1);
		return BoxedUnit.UNIT;
	}

	public AttributeValidation(final ObjectValueHelper outer,
			final IContext context,
			final Scope scope,
			final DataValidationInfo validationInfo,
			final DravivoObject object) {
		super();
		// Only the helper is checked here; a null context, scope, validation info or object is
		// accepted and passed on unchanged.
		if (outer == null) {
			throw new NullPointerException();
		}
		this.helper = outer;
		this.context = context;
		this.scope = scope;
		this.validationInfo = validationInfo;
		this.object = object;
	}
}
