/*
 * Checks a value about to be written to an object member against the data validations the object's
 * metadata lists for that member, and collects the translated message of each failing rule.
 * Hash-string members are handled apart: only a required rule is applied, and only when the member
 * has changed or the object is new. All messages go into one DataValidationRuntimeException, so a
 * caller sees every failure at once rather than just the first.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.RequiredValidation;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DataValidationUtil
{
	private final LocalComponent component;

	public DataValidationUtil(LocalComponent component)
	{
		this.component = component;
	}

	public void validateObjectMember(IContext context, IDravivoObject object, IDravivoObjectMember<?> member, Object value)
	{
		List<? extends DataValidation> dataValidations = object.getMetaObject().getDataValidationsByMember(member.getName());
		// No validations registered for the member means any value is accepted.
		if (dataValidations == null)
			return;
		List<String> validationCaptions = new ArrayList<String>();
		for (DataValidation<?> dataValidation : dataValidations)
		{
			// For hash strings the incoming value is not passed to isValid; the member's own
			// emptiness is tested, and the cast to DravivoHashString is reached only for a
			// RequiredValidation.
			if (dataValidation.getMetaPrimitive().getType() == IMetaPrimitive.PrimitiveType.HashString)
			{
				if ((member.getState() == IDravivoObjectMember.MemberState.CHANGED || object.isNew()) && (dataValidation instanceof RequiredValidation && ((DravivoHashString) member).isEmpty()))
				{
					validationCaptions.add(component.core().getInternationalizedString(context, dataValidation.getI18NMessageKey()));
				}
			}
			else if (!dataValidation.isValid(context, object, value))
			{
				validationCaptions.add(component.core().getInternationalizedString(context, dataValidation.getI18NMessageKey()));
			}
		}

		// Example: two failing rules with messages A and B give the exception text "A; B".
		if (!validationCaptions.isEmpty())
		{
			throw new DataValidationRuntimeException(StringUtils.join(validationCaptions.toArray(), "; "));
		}
	}
}
