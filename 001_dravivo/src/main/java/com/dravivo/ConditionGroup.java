package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Conditions of a group belonging to a single meta-object. */
public class ConditionGroup
{
    private final IMetaObject metaObject;
    private final boolean distinctRoot;
    /**
     * One condition per column key; putting the same key again replaces the earlier item.
     */
    private final Map<MetaObjectAccess, WhereClauseItem> itemsByKey;

    public ConditionGroup(IMetaObject metaObject, boolean distinctRoot)
    {
        this.metaObject = metaObject;
        this.distinctRoot = distinctRoot;
        this.itemsByKey = new HashMap<>();
    }

    /** Associate the given column key with the item expression.
     * @param key the column key to add
     * @param item the where clause item of the key.  */
    public void putItem(MetaObjectAccess key, WhereClauseItem item)
    {
        itemsByKey.put(key, item);
    }

    /** Return the condition associated with the column key.
     *
     * @param key the key to find.
     * @return the found where condition.
     */
    public WhereClauseItem getItem(MetaObjectAccess key)
    {
        return itemsByKey.get(key);
    }

    /** Return the keys bound to the items.
     *
     * @return the keys.
     */
    public Set<MetaObjectAccess> getKeys()
    {
        return itemsByKey.keySet();
    }

    public Collection<WhereClauseItem> getItems()
    {
        return itemsByKey.values();
    }

    /** Return the items whose key ids were not already covered by a previous key. */
    public Collection<WhereClauseItem> getUniqueItems()
    {
        Set<UUID> ids = new HashSet<>();
        List<WhereClauseItem> items = new ArrayList<>();

        // HashMap iteration order decides which of several keys sharing ids is kept.
        for (Map.Entry<MetaObjectAccess, WhereClauseItem> entry : itemsByKey.entrySet())
        {
            MetaObjectAccess key = entry.getKey();
            UUID id = key.getId();
            if (ids.contains(id) == false)
            {
                ids.add(id);
                // Related ids are also claimed, so later keys with those ids are skipped as
                // already covered.
                for (UUID genId : key.getIdsOfSameXPathConstraints())
                {
                    ids.add(genId);
                }

                WhereClauseItem wci = entry.getValue();
                items.add(wci);
            }
        }

        return items;
    }

    /** Return the meta object of the group. */
    public IMetaObject getMetaObject()
    {
        return metaObject;
    }

    /** Returns the distinct root flag of the group. */
    public boolean isDistinctRoot()
    {
        return distinctRoot;
    }
}
