package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class SelectorLocation extends Location implements SelectColumn, Cloneable {
    /**
     * Represents a operation type to set. When null, no operator type will be set, else some operator as SUM, COUNT or MAX is set around the name.
     */
    private OperatorType operatorType;
    
    /**
     * attribute information for the OQL selector location, so we have a common way of getting stuff like length or type.
     */
    private IMetaPrimitive metaPrimitive;
    /**
     * Used only when no meta primitive is set; a set meta primitive always wins.
     */
    private IMetaPrimitive.PrimitiveType primitiveType;// used when no metaPrimitive is set
    
    public SelectorLocation(String from) {
        super(from);
    }

    public SelectorLocation(String name, String alias) {
        super(name, alias);
    }

    @Override
    public SelectorLocation clone() {
        // Shallow copy from the base clone; the meta primitive is shared between the original and
        // the copy.
        return (SelectorLocation) super.clone();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.operatorType != null) {
            sb.append(this.operatorType.toString()).append(' ');
        }
        sb.append(this.getName());
        // An empty alias is treated like none; for example, a SUM operator with name x and alias y
        // renders as "SUM x AS y".
        if (this.getAlias() != null && !this.getAlias().equals("")) {
            sb.append(" AS ").append(this.getAlias());
        }
        return sb.toString();
    }
    
    @Override
    public boolean equals(Object other) {
        // The base comparison decides first; after that, only the operator type is added, and the
        // meta primitive and primitive type are not compared.
        boolean isEqual = super.equals(other);
        if (isEqual) {
            if (other instanceof SelectorLocation) {
                SelectorLocation otherSelectorLocation = (SelectorLocation) other;
                if (!ObjectUtils.equals(otherSelectorLocation.operatorType, this.operatorType)) {
                    isEqual = false;
                }
            } else {
                isEqual = false;
            }
        }
        return isEqual;
    }

    @Override
    public OperatorType getOperatorType() {
        return this.operatorType;
    }

    @Override
    public void setOperatorType(OperatorType operatorType) {
        this.operatorType = operatorType;
    }    
    
    @Override
    public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    	//the metaPrimitive, when there, is used
    	if (this.metaPrimitive != null)
    	{
    		return this.metaPrimitive.getType();
    	}
    	//otherwise the explicitly set primitive type is used
    	return this.primitiveType;
    }

	public final void setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType) {
		this.primitiveType = primitiveType;
	}

    
	public final IMetaPrimitive getMetaPrimitive() {
		return this.metaPrimitive;
	}

	public final void setMetaPrimitive(IMetaPrimitive metaPrimitive) {
		this.metaPrimitive = metaPrimitive;
	}

	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		// Security columns from the base class take priority; if none, a single entry from the
		// meta primitive is used, and null means no info.
		if (super.getSecurityColumnNames() != null)
			return super.getSecurityColumnNames();
		
		if(this.metaPrimitive != null) 
		{
			Set<SelectColumnInfo> securityColumns = new HashSet<SelectColumnInfo>(1);
			securityColumns.add(new SelectColumnInfo(metaPrimitive));
			return securityColumns;
		}
		
		return null;
	}
	
	
    
}
