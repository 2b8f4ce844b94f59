/*
 * Evaluates a `$name` or `$name/member` variable reference against a map of variables. The
 * constructor drops the token's first character, and setMember may add a member name later.
 * evaluateExpression reloads "currentUser" from the context into the caller's map before the
 * lookup. It then returns either the raw value or the named member of the object that value
 * translates to, turning Double into BigDecimal and Integer into Long. equals, hashCode and
 * toString all use both names.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.math.BigDecimal;
import java.util.Map;

public class VariableExpr extends Expr
{
    public final String variableName;
    /**
     * Null means the whole variable value is returned; otherwise the named member of that value is
     * read.
     */
    public String memberName;
    
    public VariableExpr(int offset, int length, String text)
    {
        super(offset, length);
        // strip the leading '$'
        variableName = text.substring(1);
    }
    
    public Object evaluateExpression(IContext context, Map<String,Object> variables)
    {
        // The match ignores case, so "$CurrentUser" also triggers it, and the user object is
        // written into the caller's map under the name as spelled.
        if("currentUser".equalsIgnoreCase(variableName))
        {
            IDravivoObject userObject = context.getCurrentUserObject();
            variables.put(variableName, userObject);
        }
        
        Object result = null;
        Object varValue = variables.get(variableName);
        
        // A missing variable with a member name yields null instead of failing the member lookup.
        if(memberName != null && varValue != null)
        {
            IDravivoObject obj = translateVariableValueToObj(varValue);          
            IDravivoObjectMember<?> member = obj.getMember(context, memberName);
            
            if(member instanceof DravivoEnum<?>)
            {
                // The enum member's stored value is used as the key into the enumeration's value
                // map, so the result is the enum value object and not its raw key.
                result = ((DravivoEnum<?>) member).getEnumeration().getEnumValues().get(member.getValue(context));
            }
            else
            {
                // On file documents the "Contents" member is cast to DravivoBinary and rendered as
                // a string instead of returning raw binary data.
                if(obj.getMetaObject().isFileDocument() && "Contents".equals(memberName))
                {
            	   result = ((DravivoBinary)member).parseValueToString(context);
                }
                else
                {
                    result = member.getValue(context);
                }                
            }
            
            // The string form keeps the printed digits: Double 0.1 becomes BigDecimal 0.1 and not
            // its long binary expansion.
            if(result instanceof Double)
                result = new BigDecimal(result.toString());
            
            if(result instanceof Integer)
                result = new Long(((Integer) result).longValue());
        }
        else
        {
            // Without a member name the value passes through unchanged, including null for an
            // unset variable.
            result = varValue;
        }
            
        return result;
    }
    
    public void setMember(String memberName)
    {
        this.memberName = memberName;
    }

    public int hashCode()
    {
        int ai[] = new int[6];
        ai[0] = super.hashCode();
        ai[2] = 31;
        // Chains the superclass hash, memberName and variableName with multiplier 31; a null name
        // adds 0.
        ai[3] = ai[2] * ai[0] + (memberName != null ? memberName.hashCode() : 0);
        ai[4] = 31;
        ai[5] = ai[4] * ai[3] + (variableName != null ? variableName.hashCode() : 0);
        return ai[5];
    }

    public boolean equals(Object obj)
    {
        VariableExpr expr;
        if(this == obj)
            return true;
        if(!super.equals(obj))
            return false;
        // An exact class match is required, so a subclass instance never equals a VariableExpr.
        if(this.getClass() != obj.getClass())
            return false;
        expr = (VariableExpr) obj;
        
        if(memberName != null) {
            if(!memberName.equals(expr.memberName)) 
                return false;    
        } else {
            if(expr.memberName != null)
                return false;
        }
            
        if(variableName != null) {
            if(!variableName.equals(expr.variableName))
                return false;
        } else {
            if(expr.variableName != null)
                return false;
        }
        return true;    
    }

    public String toString() {
        // Rebuilds the source form, for example variable "obj" with member "Name" gives
        // "$obj/Name".
        StringBuilder sb = new StringBuilder("$");
        sb.append(variableName);
        if(memberName != null){
            sb.append("/").append(memberName);    
        }
        return sb.toString();
    }
}
