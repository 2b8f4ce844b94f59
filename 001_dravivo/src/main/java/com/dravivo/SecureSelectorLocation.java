package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;

/**
 * Extend the default selector by additionally adding security informations.
 * 
 * <p>Security informations are the full column name, the name of the table containing the column and the secured and
 * hidden flags of the column.</p>
 *
 */
public class SecureSelectorLocation extends SelectorLocation
{
    /** If the column is marked as secured. */
    private boolean secured;

    /** True if the column content represents an hidden attribute.  */
    private boolean hidden;

    /** An unique name for this column, used as its alias. */
    private String fullName;

    /**
     * Creates a secure selector location with a single name.
     *
     * @param name the name of the location
     */
    public SecureSelectorLocation(String name)
    {
        super(name);
    }

    /**
     * Creates a secure selector location with a single name and the table alias of the name.
     * 
     * @param name
     *        the name of the location
     * @param alias
     *        name of the table containing the data.
     */
    public SecureSelectorLocation(String name, String alias)
    {
        super(name, alias);
    }

    /**
     * @return true if the column is marked as secured
     */
    public boolean getSecured()
    {
        return secured;
    }

    /**
     * @param secured
     *        the secured status of the column
     */
    public void setSecured(boolean secured)
    {
        this.secured = secured;
    }

    /**
     * @return the column represents a hidden attribute
     */
    public boolean getHidden()
    {
        return this.hidden;
    }

    /**
     * Mark if the column represents a hidden attribute.
     *
     * @param hidden the hidden status of the corresponding attribute
     */
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * @return the name which should be alias of this column.
     */
    public String getFullName()
    {
        // An explicitly set full name always wins; the fallback is computed on each call and never
        // stored.
        String name = this.fullName;
        if (name == null)
        {
            // A selector of two parts (base-name and attribute name) uses both names to get a unique name.
            if (this.size() == 2)
            {
                // Example: a selector "Order.Amount" yields "Order.Amount", so two attributes with
                // the same last part from different bases get different aliases.
                name = this.get(0) + '.' + this.get(1);
            }
            else
            {
                // For one part or three or more parts only the last part is used, so longer paths
                // can produce colliding aliases.
                name = getLastElement();
            }
        }

        return name;
    }

    /**
     * @param name
     *        the name which should be alias of this column.
     */
    public void setFullName(String name)
    {
        this.fullName = name;
    }

    /** Name of the table or meta object containing this column. */
    private String tableAlias;

    /**
     * Name of the meta object that owns the column, as set by FromEntry, not the SQL table alias.
     */
    public final String getTableAlias()
    {
        return tableAlias;
    }

    public final void setTableAlias(String name)
    {
        tableAlias = name;
    }

    /**
     * Returns a new instance of this object with the same properties.
     *
     * @return a new instance with the same properties
     */
    @Override
    public SecureSelectorLocation clone()
    {
        // The cast holds because the superclass clone keeps the runtime type; the boolean flags
        // are copied with the object.
        return (SecureSelectorLocation) super.clone();
    }
}
