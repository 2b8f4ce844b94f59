package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Collections;
import java.util.List;

/**
 * Builds the change table of an association table: its parent id column first (the key) and its
 * child id column second, ready to take one row per parent and child pair. The table starts in
 * CREATE mode. The names come from the model as the core holds it.
 */
public class AssociationTableBuilder {
	private final ConnectionBus connectionBus;

	public AssociationTableBuilder(IContext context, IMetaObject parent, List<?> objects, ConnectionBus connectionBus) {
		this.connectionBus = connectionBus;
	}

	public AssociationTable build(NameGenerator names, IMetaAssociation association, IMetaObject owner) {
		ICore core = connectionBus.getComponent().core();
		TableDefinition definition = new TableDefinition(core.getDatabaseTableName(association));
		DataColumn parentColumn = definition.addColumn(core.getDatabaseParentColumnName(association));
		definition.addColumn(core.getDatabaseChildColumnName(association));
		definition.setKeys(Collections.singletonList(parentColumn));
		return new AssociationTable(definition, CrudOperation.CREATE);
	}
}
