/*
 * Holds the application's meta model as lookup tables: enumerations, meta objects and template
 * objects by name, associations, and each entity's super and sub type names. The constructor keeps
 * the maps it is given by reference, while associations are gathered into one new list.
 * registerEntityIdentifiers must run before meta objects can be found by their short entity id.
 * Collection getters hand out unmodifiable views, whereas name lookups return the stored values,
 * or null for an unknown name.
 */
package com.dravivo.core.objectmanagement;

import com.google.common.collect.Maps;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaEnumeration;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Scheme {

	private final Map<String, MetaEnumeration> enumerationsByName;
	private final Map<String, MetaObject> metaObjectsByName;
	private final List<MetaAssociation> associations;
	private final Map<String, MetaAssociation> associationsMap;
	private final Map<String, List<String>> superNames;
	private final Map<String, List<String>> subNames;
	private final Map<String, DravivoObject> dravivoObjectsByName;
	
	/**
	 * Empty until registerEntityIdentifiers fills it.
	 */
	private final Map<Short, MetaObject> metaObjectsByEntityId = Maps.newHashMap();

	public Scheme(Map<String, MetaEnumeration> enumerationsByName, Map<String, MetaObject> metaObjectsByName,
			List<MetaAssociation> parentAssociations, List<MetaAssociation> childAssociations,
			Map<String, List<String>> superNames, Map<String, List<String>> subNames,
			Map<String, DravivoObject> dravivoObjectsByName) {
		this.enumerationsByName = enumerationsByName;
		this.metaObjectsByName = metaObjectsByName;
		// Parent associations come first, then child associations, each in the order given; the
		// initial capacity fits both exactly.
		this.associations = new ArrayList<MetaAssociation>(parentAssociations.size() + childAssociations.size());
		this.associations.addAll(parentAssociations);
		this.associations.addAll(childAssociations);

		// Add associations to an associations-by-name hashmap
		this.associationsMap = new HashMap<>();
		// Only parent associations are indexed, so getMetaAssociation returns null for a name
		// found just among the child associations. A repeated name keeps the last association.
		for (MetaAssociation association : parentAssociations)
			this.associationsMap.put(association.getName(), association);

		this.superNames = superNames;
		this.subNames = subNames;
		this.dravivoObjectsByName = dravivoObjectsByName;
	}

	public void registerEntityIdentifiers(Map<UUID, Short> dataStorageGuids) {
		for (MetaObject metaObject : metaObjectsByName.values()) {
			// Every meta object's data-storage GUID must be a key in the map, because the Short
			// fetched here is unboxed into a short and a null would throw a NullPointerException.
			short entityId = dataStorageGuids.get(metaObject.getModelEntity().getDataStorageGuid());
			metaObject.setId(entityId);

			// Keyed by the id just set, so when two meta objects map to the same short, only the
			// last one processed stays reachable by id.
			metaObjectsByEntityId.put(metaObject.getId(), metaObject);
		}
	}

	public boolean isSubClassOf(final String supername, final String subname) {
		if (supername == null)
			throw new IllegalArgumentException("Superclass should not be null");
		if (subname == null)
			throw new IllegalArgumentException(
					"Class to check whether it is a subclass of '" + supername + "' should not be null");

		// A type counts as a subclass of itself, e.g. isSubClassOf("M.A", "M.A") is true without
		// consulting superNames.
		if (subname.equals(supername))
			return true;

		// Only the sub type's own super-name list is searched, so it must already list all
		// ancestors for indirect inheritance to count; an unregistered sub type yields false.
		final List<String> supers = this.superNames.get(subname);
		if (supers != null)
			return supers.contains(supername);

		return false;
	}

	public MetaObject getMetaObject(final String objectName) {
		return this.metaObjectsByName.get(objectName);
	}
	
	public MetaObject getMetaObject(final Short entityId) {
		return this.metaObjectsByEntityId.get(entityId);
	}

	public MetaAssociation getMetaAssociation(final String name) {
		return this.associationsMap.get(name);
	}

	public List<String> getSubNames(final String name) {
		return this.subNames.get(name);
	}

	public List<String> getSuperNames(final String name) {
		return this.superNames.get(name);
	}

	public IMetaEnumeration getEnumeration(String name) {
		return enumerationsByName.get(name);
	}

	/**
	 * Package-private, read-only view of the enumeration map.
	 */
	Map<String, MetaEnumeration> getEnumerationsByName() {
		return Collections.unmodifiableMap(enumerationsByName);
	}

	public Collection<MetaObject> getMetaobjects() {
		return Collections.unmodifiableCollection(metaObjectsByName.values());
	}

	public List<MetaAssociation> getAssociations() {
		return Collections.unmodifiableList(associations);
	}

	public Map<String, DravivoObject> getDravivoObjectsByName() {
		return Collections.unmodifiableMap(dravivoObjectsByName);
	}
}
