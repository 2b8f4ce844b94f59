/*
 * A case expression that also holds a MetaObjectAccess target, set by the constructor and
 * replaceable through setTarget; it adds no other behaviour.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;

public class SecurityTermBuilder extends CaseExpression
{
    private MetaObjectAccess target;

    public SecurityTermBuilder(MetaObjectAccess target)
    {
        setTarget(target);
    }

    public void setTarget(MetaObjectAccess target)
    {
        this.target = target;
    }

    public MetaObjectAccess getTarget()
    {
        return target;
    }
}
