package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access result for one meta object: maps each member access right to its condition. The
 * objectScope flag (the object is joined as a specialization) tells callers to restrict the
 * conditions to rows of this object.
 */
public class ObjectAccessResult
{
	private final IMetaObject metaObject;
	private final boolean objectScope;
	private final Map<MetaObjectAccess, ConditionExpression> entries;
	
	public ObjectAccessResult(IMetaObject metaObject, boolean objectScope)
	{
		this.metaObject = metaObject;
		this.objectScope = objectScope;
		entries = new HashMap<MetaObjectAccess, ConditionExpression>();
	}
	
	public void addRight(MetaObjectAccess key, ConditionExpression target)
	{
		entries.put(key, target);
	}

	public ConditionExpression buildCondition(MetaObjectAccess key)
	{
		return entries.get(key);
	}

	/**
	 * The set is the map's own key view, so changes made through put show up in it.
	 */
	public Set<MetaObjectAccess> getMemberRights()
	{
		return entries.keySet();
	}

	public Collection<ConditionExpression> values()
	{
		return entries.values();
	}
	
	/**
	 * Returns one target per member, leaving out entries whose member was already seen as a member
	 * or related member. HashMap order is not defined, so which of several entries wins is not
	 * fixed.
	 */
	public Collection<ConditionExpression> getConditions()
	{
		Set<Object> previousKeys = new HashSet<Object>();
		List<ConditionExpression> distinctValues = new ArrayList<ConditionExpression>();
		
		for (Map.Entry<MetaObjectAccess, ConditionExpression> entry : entries.entrySet())
		{
			MetaObjectAccess key = entry.getKey();
			if (!previousKeys.contains(key.getId()))
			{
				// Only the key is looked at, so the first entry that mentions a member is picked
				// and later entries for the same member are ignored.
				previousKeys.add(key.getId());
				// The related members of this key are skipped from now on as well.
				previousKeys.addAll(key.getIdsOfSameXPathConstraints());
				distinctValues.add(entry.getValue());
			}
		}
		
		return distinctValues;
	}
	
	public IMetaObject getObject()
	{
		return metaObject;
	}

	public boolean hasObjectScope()
	{
		return objectScope;
	}	
}
