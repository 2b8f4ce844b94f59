/*
 * Checks a value about to be set on a member against each data validation the object's meta object
 * defines for that member's name, and reports all failures together. Each failing validation adds
 * its internationalized message, and the messages are joined with "; " into one
 * DataValidationRuntimeException.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.core.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DataValidationUtil {
	
	private final LocalComponent component;

	public DataValidationUtil(LocalComponent component) {
		this.component = component;
	}
	
	public void validateObjectMember(IContext context, IDravivoObject object,
			IDravivoObjectMember<?> member, Object value) {
		
		// The cast requires the meta object to be a MetaObject; a member with no validations gets
		// null and the method returns without checking anything.
		List<DataValidation> validations = ((MetaObject) object.getMetaObject()).getDataValidationsByMember(member.getName());
		
		if (validations == null)
			return;
		
		List<String> validationErrors = new ArrayList<>();
		for (DataValidation validation: validations) {
			// For a hash string validation the passed value is replaced by the member's unhashed
			// value, and that replacement stays in value for any later validations in the list.
			if (validation.getMetaPrimitive().getType() == IMetaPrimitive.PrimitiveType.HashString) {
				// Unchanged hash strings of existing objects are not validated again
				if (member.getState() != IDravivoObjectMember.MemberState.CHANGED && !object.isNew()) {
					continue;
				}
				value = ((DravivoHashString)member).getUnhashedValue(context);
			}
			
			// Failures are collected rather than thrown at once, so two failing rules yield "msgA;
			// msgB" in a single exception.
			if (!validation.isValid(context, object, value))
				validationErrors.add(component.core().getInternationalizedString(context, validation.getI18NMessageKey()));
		}
		if (!validationErrors.isEmpty())
			throw new DataValidationRuntimeException(StringUtils.join(validationErrors.toArray(), "; "));

	}
	

}
