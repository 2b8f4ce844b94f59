package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * The names a query mapping needs: aliases for tables, joins and selected columns, and the
 * database names of entities, members and associations.
 */
public interface AliasGenerator {

	/**
	 * A valid alias made from the given text (unique text gives a unique alias).
	 */
	String generate(String name);

	String createAlias(String name);

	String createNumberedAlias(String name, int number);

	String getAlias(String name);

	String getObjectAlias(IMetaObject metaObject);

	String getTableName(IMetaObject metaObject);

	String getAssociationTableName(IMetaAssociation association);

	String getColumnName(String entityName, String memberName);

	String getMemberColumnName(String entityName, String memberName);

	String getPrimitiveColumnName(IMetaPrimitive primitive);

	String getTargetColumnName(MetaTarget target);

	String getSubMetaObjectColumnName();
}
