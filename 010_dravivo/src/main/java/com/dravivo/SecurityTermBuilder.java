package com.dravivo;

/**
 * CASE expression that keeps the member access right it was built for.
 */
public class SecurityTermBuilder extends CaseExpression
{
    private MetaObjectAccessImpl target;

    public SecurityTermBuilder(MetaObjectAccessImpl target)
    {
        setTarget(target);
    }

    public void setTarget(MetaObjectAccessImpl target)
    {
        this.target = target;
    }

    public MetaObjectAccessImpl getTarget()
    {
        return target;
    }
}
