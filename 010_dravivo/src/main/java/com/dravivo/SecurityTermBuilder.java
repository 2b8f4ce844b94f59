package com.dravivo;

/**
 * CASE expression that keeps the member access right it was built for.
 */
public class SecurityTermBuilder extends CaseExpression
{
    private MemberAccessRight target;

    public SecurityTermBuilder(MemberAccessRight target)
    {
        setTarget(target);
    }

    public void setTarget(MemberAccessRight target)
    {
        this.target = target;
    }

    public MemberAccessRight getTarget()
    {
        return target;
    }
}
