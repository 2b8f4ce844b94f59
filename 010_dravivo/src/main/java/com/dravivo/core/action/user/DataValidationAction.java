/*
 * User action that validates every member of a new object and reports all failures together.
 * Objects that are not new pass at once. Each member's value is read and checked through the sudo
 * context. Errors collect in one DataValidationInfo keyed by the object id, which is thrown in a
 * UserException after the loop, so the caller sees every failing field and not just the first.
 */
package com.dravivo.core.action.user;

import com.google.common.base.Preconditions;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DataValidationUtil;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.UserException;

import org.json.JSONObject;

public class DataValidationAction extends UserAction<Boolean>
{
	private final IDravivoObject object;
    private final LocalComponent component;

	public DataValidationAction(LocalComponent component, IContext context, IDravivoObject object)
	{
		super(context);
        this.component = component;
		// A null object fails with IllegalArgumentException before any field is set.
		Preconditions.checkArgument(object != null, "Object should not be null");
		this.object = object;
		this.metaInfo = new JSONObject().put("type", "DataValidationAction");
	}

	@Override
	public Boolean executeAction() throws Exception
	{
		if (!object.isNew())
			return true;
		
		IContext sudoContext = getContext().getSudoContext();
		DataValidationInfo validationError = null;
		for (IDravivoObjectMember<?> member : object.getMembers(sudoContext).values())
		{
            try {
                DataValidationUtil dvUtil = new DataValidationUtil(this.component);
                Object value = member.getValue(sudoContext);
                dvUtil.validateObjectMember(sudoContext, object, member, value);
            } catch (DataValidationRuntimeException e) {
				// The info is created on the first failure only; its being non-null is what later
				// decides whether to throw.
				if (validationError == null)
					validationError = new DataValidationInfo(object.getId().toLong());
				validationError.addErrorField(member.getName(), e.getMessage());
			}
		}

		if (validationError != null)
			throw new UserException(validationError);

		return true;
	}
}
