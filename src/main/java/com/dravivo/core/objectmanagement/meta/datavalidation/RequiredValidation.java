/*
 * Passes only a non-null value whose toString form is not empty after trimming, so a value of only
 * spaces fails.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

public class RequiredValidation extends DataValidation
{
    public RequiredValidation() {
        this.setType("Required");
    }

    @Override
    public boolean isValid(IContext context, IDravivoObject dravivoObject, Object value)
    {
        return value != null && !value.toString().trim().isEmpty();
    }

}
