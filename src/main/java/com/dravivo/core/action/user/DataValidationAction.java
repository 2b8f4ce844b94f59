/*
 * Validates every member of a new object and reports all failures together rather than stopping at
 * the first. Each member is checked with DataValidationUtil under a sudo clone of the action's
 * context. A DataValidationRuntimeException message is recorded against the member's name in one
 * DataValidationInfo. If any member failed, a UserException carrying that info is thrown;
 * otherwise the result is true.
 */
package com.dravivo.core.action.user;

import com.google.common.base.Preconditions;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DataValidationUtil;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.UserException;
import org.json.JSONObject;

public class DataValidationAction extends UserAction<Boolean> {
    private final IDravivoObject object;
    private final LocalComponent component;

    public DataValidationAction(LocalComponent component, IContext context, IDravivoObject object) {
        super(context);
        this.component = component;
        Preconditions.checkArgument(object != null, "Object should not be null");
        this.object = object;
        this.setMetaInfo(new JSONObject().put("type", "DataValidationAction"));
    }

    @Override
    public Boolean executeAction() throws Exception {
        if (!object.isNew()) {
            // only check validation of new objects
            return true;
        }

        // Members and their values are read through this sudo clone, not through the action's own
        // context.
        IContext sudoContext = getContext().createSudoClone();
        /* Validate all fields.
         * If there are validation errors populate an error map
         */
        DataValidationInfo errorObject = null;
        for (IDravivoObjectMember<?> dravivoObjectMember : object.getMembers(sudoContext).values()) {
            try {
                // A new DataValidationUtil is built for each member from the same component.
                DataValidationUtil dvutil = new DataValidationUtil(component);
                dvutil.validateObjectMember(sudoContext, object, dravivoObjectMember, dravivoObjectMember.getValue(sudoContext));
            } catch (DataValidationRuntimeException ex) {
                if (errorObject == null) {
                    // The info is created lazily on the first failure, keyed by the object's ID as
                    // a long. With two failing members the result is one info holding two error
                    // fields.
                    errorObject = new DataValidationInfo(object.getId().toLong());
                }
                // The loop continues after a failure, so every failing member is collected before
                // anything is thrown.
                errorObject.addErrorField(dravivoObjectMember.getName(), ex.getMessage());
            }
        }
        if (errorObject != null) {
            //Throw a User Exception with a meaningful message that user can handle with custom logic
            throw new UserException(errorObject);
        }

        return true;
    }
}
