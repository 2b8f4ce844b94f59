package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.iterators.ObjectArrayIterator;

/**
 * Base class for all sources of columns.
 * 
 */
public abstract class ColumnSource implements Iterable<String> {
    protected String name;
    protected String alias;
    protected String[] columns;
    private final NameResolver resolver;
    private Set<AssociationReference> members;

    /**
     * Instantiates a new expression source.
     * 
     * @param name
     *            the name
     * @param alias
     *            the alias
     * @param resolver
     *            the name resolver
     */
    public ColumnSource(String name, String alias, NameResolver resolver) {
        this.name = name;
        this.resolver = resolver;
        // The name is split into columns once, here. Later edits to the name must go through
        // setName, or columns goes stale. Throws NullPointerException when resolver is null.
        this.columns = resolver.split(name);
        this.alias = alias;
    }

    /**
     * Instantiates a new expression source.
     * 
     * @param name
     *            the name
     * @param resolver
     *            the name resolver
     */
    public ColumnSource(String name, NameResolver resolver) {
        this(name, null, resolver);
    }

    /**
     * Instantiates a new expression source with a default name resolver.
     * 
     * @param name
     *            the name
     * @param alias
     *            the alias
     */
    public ColumnSource(String name, String alias) {
        this(name, alias, new NameResolver());
    }

    /**
     * Instantiates a new expression source, without alias
     * 
     * @param name
     *            the name
     */
    public ColumnSource(String name) {
        this(name, (String) null);
    }

    /**
     * Reparses the name.
     * 
     * @param resolver
     *            the name resolver
     */
    public void reparse(NameResolver resolver) {
        // The new resolver only splits this once; it is not stored, so a later setName splits with
        // the original resolver again.
        this.columns = resolver.split(name);
    }

    /**
     * Sets the name.
     * 
     * @param name
     *            the name
     */
    public void setName(String name) {
        this.name = name;
        // name and columns are kept in step: every name change re-splits with the stored resolver.
        this.columns = resolver.split(name);
    }

    /**
     * Gets the full name as given.
     * 
     * @return the name
     */
    public String getFullName() {
        return this.name;
    }

    /**
     * Sets the alias.
     * 
     * @param alias
     *            the alias
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Gets the alias.
     * 
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Gets the column count.
     * 
     * @return the column count
     */
    public int getColumnCount() {
        return this.columns.length;
    }

    /**
     * @return the qualifier of a name of two or more parts, or null for a name of one part
     */
    public String getObjectName() {
        return this.columns.length > 1 ? this.columns[0] : null;
    }

    /**
     * Gets the column at the given position.
     * 
     * @param idx
     *            the properties position
     * 
     * @return the column
     */
    public String getColumn(int idx) {
        return columns[idx];
    }

    public String[] getColumns() {
        // Returns the internal array itself, so changes made by the caller alter this source.
        return columns;
    }

    /**
     * Gets the first column.
     * 
     * @return the first column
     */
    public String getFirstColumn() {
        // Throws ArrayIndexOutOfBoundsException when the resolver produced no columns.
        return columns[0];
    }

    /**
     * Gets the last column.
     * 
     * @return the last column
     */
    public String getLastColumn() {
        // Also fails on an empty split. For a name split into, say, three parts, this returns the
        // third.
        return columns[columns.length - 1];
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only alias and name are hashed, matching equals. columns are derived from name, and
        // members play no part in equality.
        result = prime * result + ((alias == null) ? 0 : alias.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ColumnSource other = (ColumnSource) obj;
        if (alias == null) {
            if (other.alias != null)
                return false;
        } else if (!alias.equals(other.alias))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public String toString() {
        String buf = getFullName();
        // An empty alias counts as no alias, so "t" with alias "" renders as just "t", not "t AS
        // ".
        if ((getAlias() != null) && (!getAlias().equals(""))) {
            buf += (" AS " + getAlias());
        }
        return buf;
    }

    /**
     * Returns the last column name or the alias (if set).
     * 
     * @return the column name or alias name
     */
    public String getName() {
        String name;
        // The alias wins when set and non-empty; otherwise the last split part names the source.
        if (alias != null && !alias.isEmpty()) {
            name = alias;
        } else {
            name = this.getLastColumn();
        }
        return name;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<String> iterator() {
        // This is a raw iterator over the live columns array, so a later setName is not seen by an
        // iterator already created.
        return new ObjectArrayIterator(columns);
    }

    /**
     * @return the members option
     */
    public Set<AssociationReference> getMembers() {
        return members;
    }

    /**
     * @param values
     *            to set members with
     */
    public void setMembers(AssociationReference... values) {
        // A null array leaves the current members untouched; duplicate values collapse in the set.
        if (values != null) {
            this.members = new HashSet<AssociationReference>(values.length);
            for (AssociationReference value : values) {
                this.members.add(value);
            }
        }
    }

    public void setMembers(Set<AssociationReference> members) {
        // The given set is stored without copying, and null is accepted, so getMembers may return
        // null.
        this.members = members;
    }
    
    public void resetMembers() {
        // Assigns a shared constant, so the set obtained from getMembers afterwards is shared with
        // every other holder of that constant.
        members = Expression.EMPTY_MEMBERS;
    }

    /**
     * Provide a shallow copy of this object
     * 
     * @return A shallow copy.
     */
    public ColumnSource copyReference() {
        try {
            // Object.clone copies fields only, so the copy shares the columns array and members
            // set with this object. ColumnSource does not implement Cloneable, so this succeeds
            // only for subclasses that do; otherwise the exception is wrapped.
            return (ColumnSource) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyReference();
    }
}
