/*
 * TableDiff.getPath creates and caches one instance per pair of source and target column names, so
 * setting a flag on a path obtained twice changes the same object. Either column may be null;
 * getPath keys the missing one by a null name.
 */
package com.dravivo;

/**
 * One source-to-target column path within a TableDiff, holding mutable flags; source, target
 * and owning TableDiff are fixed at construction.
 */
public class ReferencePath
{
    private final Column source;
    private final Column target;
    /**
     * Each flag starts false and changes only through its own setter; no setter touches another
     * flag.
     */
    private boolean added;
    private boolean removed;
    private boolean columnRenamed;
    private boolean lengthChanged;
    private boolean typeChanged;
    private boolean sequenceRestarted;
    private boolean sequenceRenamed;
    private boolean sequenceAdded;
    private boolean sequenceRemoved;
    /**
     * Alias and name stay null until set; the explicit null is the same as the default.
     */
    private String alias = null;
    private String name;
    /**
     * Back reference to the diff that owns this path, so code holding only a path can reach its
     * table change.
     */
    private final TableDiff tableDiff;

    /**
     * Being public, the constructor can also build a path outside getPath, but such a path is not
     * entered in the diff's cache and getPaths will not list it.
     */
    public ReferencePath(TableDiff tableDiff, Column source, Column target)
    {
        this.source = source;
        this.target = target;
        this.tableDiff = tableDiff;
    }

    public Column getSource()
    {
        return this.source;
    }

    public Column getTarget()
    {
        return this.target;
    }

    public void setAdded(boolean added)
    {
        this.added = added;
    }

    public boolean isAdded()
    {
        return this.added;
    }

    public void setRemoved(boolean removed)
    {
        this.removed = removed;
    }

    public boolean isRemoved()
    {
        return this.removed;
    }

    public void setColumnRenamed(boolean columnRenamed)
    {
        this.columnRenamed = columnRenamed;
    }

    public boolean isColumnRenamed()
    {
        return this.columnRenamed;
    }

    public void setLengthChanged(boolean lengthChanged)
    {
        this.lengthChanged = lengthChanged;
    }

    public boolean isLengthChanged()
    {
        return this.lengthChanged;
    }

    public void setTypeChanged(boolean typeChanged)
    {
        this.typeChanged = typeChanged;
    }

    public boolean isTypeChanged()
    {
        return this.typeChanged;
    }

    public void setSequenceRestarted(boolean sequenceRestarted)
    {
        this.sequenceRestarted = sequenceRestarted;
    }

    public boolean isSequenceRestarted()
    {
        return this.sequenceRestarted;
    }

    public void setSequenceAdded(boolean sequenceAdded)
    {
        this.sequenceAdded = sequenceAdded;
    }

    public boolean isSequenceAdded()
    {
        return this.sequenceAdded;
    }

    public void setSequenceRemoved(boolean sequenceRemoved)
    {
        this.sequenceRemoved = sequenceRemoved;
    }

    public boolean isSequenceRemoved()
    {
        return this.sequenceRemoved;
    }

    public void setSequenceRenamed(boolean sequenceRenamed)
    {
        this.sequenceRenamed = sequenceRenamed;
    }

    public boolean isSequenceRenamed()
    {
        return this.sequenceRenamed;
    }

    /**
     * The name is separate from the column names getPath keys on; changing it does not change how
     * the path is found.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public TableDiff getTableDiff()
    {
        return this.tableDiff;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public String getAlias()
    {
        return this.alias;
    }
}
