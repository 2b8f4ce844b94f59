/*
 * Writes association rows for a named meta association. Both public methods look up the
 * association and its parent, then build an association table through AssociationTableBuilder with
 * the store's version info as name generator. They fill the table with one row per owner/target id
 * pair, column 0 holding the owner and column 1 the target. The table is then wrapped in a data
 * set and saved through the store under a request created with no CRUD operation. updateReferences
 * takes one target per owner and marks the table UPDATE.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class AssociationManager
{
	private final ICore		m_core;
	private final ConnectionBus	m_connectionBus;

	public AssociationManager(ICore core, ConnectionBus connectionBus)
	{
		m_core = core;
		m_connectionBus = connectionBus;
	}

	public void updateAssociations(IContext context, String strAttributeName, Map<Long, ? extends Collection<Long>> associationIdsMap) throws ConnectionBusException
	{
		// An empty map returns before any meta lookup or store access, so nothing is saved.
		if (associationIdsMap.size() == 0)
		{
			return;
		}

		IMetaAssociation assoc = m_core.getMetaAssociation(strAttributeName);
		IMetaObject parent = assoc.getParent();

		AssociationTableBuilder builder = new AssociationTableBuilder(context, parent, new ArrayList<>(), m_connectionBus);
		AssociationTable mainTable = builder.build(m_connectionBus.getStore().getVersionInfo(), assoc, parent);

		mainTable.getDefinition().setKeys(mainTable.getDefinition().getKeys());

		// The map {1=[5,6], 2=[]} gives the rows (1,5) and (1,6); an owner with an empty
		// collection adds no rows.
		for (Map.Entry<Long, ? extends Collection<Long>> entry : associationIdsMap.entrySet())
		{
			Long fromId = entry.getKey();
			// Each id is turned into an identifier by the core and back into a long before it is
			// stored.
			IDravivoIdentifier fromKey = m_core.createDravivoIdentifier(fromId);
			
			for (Long toId : entry.getValue())
			{
				IDravivoIdentifier toKey = m_core.createDravivoIdentifier(toId);
				
				DataRowImpl row = mainTable.newRow();
				row.setValue(0, fromKey.toLong());
				row.setValue(1, toKey.toLong());

				mainTable.addRow(row);
			}
		}
		
		DataSetImpl dataSet = new DataSetImpl();
		dataSet.addTables(mainTable);
		
		Change saveRequest = m_connectionBus.createRequest((CrudOperation) null);
		DataStore store = m_connectionBus.getStore();
		store.saveTables(context, saveRequest, dataSet);
	}
	
	public void updateReferences(IContext context, String strAttributeName, Map<Long, Long> associationIdsMap) throws ConnectionBusException
	{
		if (associationIdsMap.size() == 0)
		{
			return;
		}

		DataStore dataStore = m_connectionBus.getStore();
		NameGenerator nameGenerator = dataStore.getVersionInfo();
		
		IMetaAssociation assoc = m_core.getMetaAssociation(strAttributeName);
		IMetaObject parent = assoc.getParent();

		AssociationTableBuilder builder = new AssociationTableBuilder(context, parent, new ArrayList<>(), m_connectionBus);
		AssociationTable mainTable = builder.build(nameGenerator, assoc, parent);

		mainTable.getDefinition().setKeys(mainTable.getDefinition().getKeys());
		// Only this method sets a mode; updateAssociations leaves the mode the builder gave the
		// table.
		mainTable.setMode(CrudOperation.UPDATE);

		// One row per entry: {1=5} gives the single row (1,5).
		for (Map.Entry<Long, Long> entry : associationIdsMap.entrySet())
		{
			Long fromId = entry.getKey();
			IDravivoIdentifier fromKey = m_core.createDravivoIdentifier(fromId);
			
			Long toId = entry.getValue();
			IDravivoIdentifier toKey = m_core.createDravivoIdentifier(toId);
			DataRowImpl row = mainTable.newRow();
			row.setValue(0, fromKey.toLong());
			row.setValue(1, toKey.toLong());

			mainTable.addRow(row);
		}
		
		
		DataSetImpl dataSet = new DataSetImpl();
		dataSet.addTables(mainTable);
		
		Change saveRequest = m_connectionBus.createRequest((CrudOperation) null);
		
		dataStore.saveTables(context, saveRequest, dataSet);
	}
}
