package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Collects the items which are part of an WHERE expression.
 */
public class WhereClauseCollector
{
    /** If the container ignores all added conditions. */
    private boolean ignored;

    /** Flag to force a condition even though no where items were added to this container. */
    private boolean forced;

    /** The collected conditions. */
    private List<WhereClauseItem> items;

    /** The position counter of the collector. */
    private int position;

    /** List if the groups collected within the current query. */
    private final List<ConditionGroup> groups;

    /** Ids of the column keys of all collected conditions. */
    private Set<UUID> referencedIds = new HashSet<>();

    /** Create a new instance of the collector.
     *
     * @param ignored If the condition is ignored at whole.
     */
    public WhereClauseCollector(boolean ignored)
    {
        if (ignored)
        {
            this.ignored = true;
            // An ignored collector is also forced, so hasCondition stays true while items are
            // never stored.
            this.forced = true;
        }
        groups = new ArrayList<>();
    }

    /** Returns true if the collector contains conditions or is forced.
     *
     * @return true if any condition is handled
     */
    public final boolean hasCondition()
    {
        // An empty, non-forced collector reports no condition; clearItems resets it to that state.
        return forced || (items != null);
    }

    /** Controls the forced state of the collector.
     *
     * @param val the forced state of the collector. */
    public final void setForced(boolean val)
    {
        this.forced = val;
    }

    public final boolean hasItems()
    {
        return items != null;
    }

    /** Builds the condition of the collected items.
     *
     * @return the where clause for the collector or null if the collector doesn't handle
     * any conditions.
     */
    public final WhereClause buildWhereClause()
    {
        // A single item is added directly to the AND clause, multiple items are wrapped in an OR clause.
        if (items == null)
        {
            // Returns null for a forced collector without items as well, so callers must check
            // hasCondition separately.
            return null;
        }

        WhereClause expr = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
        if (items != null)
        {
            if (items.size() > 0)
            {
                if (items.size() == 1)
                {
                    expr.addItem(items.get(0));
                }
                else
                {
                    // Several items become alternatives: any one of them satisfies the condition.
                    WhereClause part = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
                    for (WhereClauseItem i : items)
                    {
                        part.addItem(i);
                    }

                    expr.addItem(part);
                }
            }
        }

        return expr;
    }

    /** Add the ids of the given columns to the referenced ids.
     *
     * @param cols list of columns to process.
     */
    public final void addReferences(List<MetaObjectAccess> cols)
    {
        if (cols != null)
        {
            for (MetaObjectAccess col : cols)
            {
                referencedIds.add(col.getId());
            }
        }
    }

    /**
     * Add an item to the condition and reset the position.
     *
     * @param cols used for selection
     * @param whereItem the item to add
     */
    public final void addItem(List<MetaObjectAccess> cols, WhereClauseItem whereItem)
    {
        // Resetting to -1 stops appendItem from advancing until the position is set again.
        position = -1;
        if (ignored)
        {
            // The position is still reset for ignored collectors; only the items and references
            // are skipped.
            return;
        }

        if (items == null)
        {
            items = new ArrayList<>();
        }

        items.add(whereItem);

        addReferences(cols);
    }

    /**
     * Add an item to the condition and advance the position unless it was reset.
     *
     * @param cols used for selection
     * @param item the item to add
     */
    public final void appendItem(List<MetaObjectAccess> cols, WhereClauseItem item)
    {
        if (position != -1)
        {
            // The position advances even when the collector is ignored.
            position++;
        }

        if (ignored)
        {
            return;
        }

        if (items == null)
        {
            items = new ArrayList<>();
        }

        items.add(item);

        addReferences(cols);
    }

    /**
     *  Removes any previously added condition element to the collector. Note that it does not change the forced state.
     */
    public final void clearItems()
    {
        // Referenced ids remain after clearing, so getReferencedIds may include ids of removed
        // conditions.
        this.items = null;
    }

    /** Return the current position of the collector.
     *
     * @return the position of the collector.*/
    public int getPosition()
    {
        return this.position;
    }

    /** Add a condition group. */
    public void addGroup(ConditionGroup group)
    {
        groups.add(group);
    }

    /** Return the condition groups. */
    public List<ConditionGroup> getGroups()
    {
        return groups;
    }

    /**
     * Return the set of ids that are part of the collected conditions.
     *
     * @return a set of ids for each of the collected conditions
     */
    public final Set<UUID> getReferencedIds()
    {
        return referencedIds;
    }
}
