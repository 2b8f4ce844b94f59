package com.dravivo;

import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Collection;
import java.util.Collections;

/**
 * Looks up entities and associations of the model by name.
 */
public final class MetaLookup {

	private MetaLookup() {
	}

	/**
	 * The entity of that name; throws CoreRuntimeException when the model has none.
	 */
	public static IMetaObject getMetaObject(ICore core, String name) {
		IMetaObject metaObject = core.getMetaObject(name);
		if (metaObject == null) {
			throw new CoreRuntimeException("There is no entity with name '" + name + "'.");
		}
		return metaObject;
	}

	/**
	 * The entity of that name, or null.
	 */
	public static IMetaObject findMetaObject(ICore core, String name) {
		return core.getMetaObject(name);
	}

	/**
	 * The association of that name that the entity takes part in, as parent or as child; null when
	 * there is none.
	 */
	public static IMetaAssociation getMetaAssociation(IMetaObject metaObject, String name) {
		IMetaAssociation association = metaObject.getMetaAssociationParent(name);
		if (association == null) {
			association = metaObject.getMetaAssociationChild(name);
		}
		return association;
	}

	/**
	 * Like getMetaAssociation, also searching the generalizations of the entity; null when none
	 * has it.
	 */
	public static IMetaAssociation findAssociation(IMetaObject metaObject, String name) {
		for (IMetaObject current = metaObject; current != null; current = current.getSuperObject()) {
			IMetaAssociation association = getMetaAssociation(current, name);
			if (association != null) {
				return association;
			}
		}
		return null;
	}

	/**
	 * The associations in which the entity, or one of its generalizations, is the child.
	 */
	public static Collection<IMetaAssociation> getChildAssociations(IMetaObject metaObject) {
		return Collections.unmodifiableCollection(metaObject.getMetaAssociationsChild());
	}
}
