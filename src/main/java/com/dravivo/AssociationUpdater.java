/*
 * Writes rows of an association table through the connection bus data store, one row per
 * parent-child pair. Both methods look up the association's metadata and use an
 * InsertRequestBuilder over an empty object list only to get the association table layout for the
 * parent entity. They fill rows with the parent id in column 0 and the child id in column 1, wrap
 * the table in a one-table data set, and store it with a new batch from the connection bus.
 * insertAssociations keeps the table's default operation, while updateAssociations marks the table
 * as an update.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class AssociationUpdater {
	private final ConnectionBus connectionBus;
	private final ICore core;
	
	public AssociationUpdater(ICore core, ConnectionBus connectionBus) {
		this.core = core;
		this.connectionBus = connectionBus;
	}

    
    /**
     * Map keys are parent ids and values are their child ids, and each pair yields one row, so {5:
     * [7, 8]} stores the rows (5, 7) and (5, 8). An empty map returns before any metadata lookup
     * or store call. A parent mapped to an empty collection adds no rows.
     */
    public void insertAssociations(IContext context, String assocName, Map<Long, ? extends Collection<Long>> insertedAssociations) throws ConnectionBusException {
        if (insertedAssociations.size() == 0)
            return;

        IMetaAssociation association = core.getMetaAssociation(assocName);
        IMetaObject parent = association.getParent();
        ArrayList<IDravivoObject> l = new ArrayList<IDravivoObject>();
        InsertRequestBuilder deltaOp = new InsertRequestBuilder(context, parent, l, connectionBus);
        DataTable deltaTbl = deltaOp.createAssociationTable(connectionBus.getDataStore().getNameMapper(), association, parent);
        deltaTbl.getDataTableSchema().setColumns(deltaTbl.getDataTableSchema().getColumns());

        for (Map.Entry<Long, ? extends Collection<Long>> par : insertedAssociations.entrySet()) {

            Long lParent = par.getKey();
            IDravivoIdentifier idA = core.createDravivoIdentifier(lParent);

            Collection<Long> ch = par.getValue();
            for (Long child : ch) {
                IDravivoIdentifier idB = core.createDravivoIdentifier(child);

                DataRowImpl row = deltaTbl.newDataRow();

                row.setValueAt(0, idA.toLong()); // parent
                row.setValueAt(1, idB.toLong()); // child

                deltaTbl.addRow(row);
            }
        }

        DataSetImpl dataSet = new DataSetImpl();
        dataSet.addTables(new DataTable[]{deltaTbl});

        // The batch is created with a null argument and passed to storeTables together with the
        // one-table data set.
        DataBatch operation = connectionBus.createOperation(null);
        connectionBus.getDataStore().storeTables(context, operation, dataSet);
    }

    /**
     * Here the map runs the other way: keys are child ids and values are the parent each child now
     * points to, so {7: 5} becomes the row (5, 7). An empty map returns early, as in
     * insertAssociations. Map keys are unique, so each child appears in at most one row.
     */
    public void updateAssociations(IContext context, String assocName, Map<Long, Long> updatedParents) throws ConnectionBusException {
        if (updatedParents.size() == 0) {
            return;
        }

        JdbcDataStore dataStore = connectionBus.getDataStore();
        SqlNameMapper vi = dataStore.getNameMapper();

        IMetaAssociation association = core.getMetaAssociation(assocName);
        IMetaObject parent = association.getParent();
        ArrayList<IDravivoObject> l = new ArrayList<IDravivoObject>();
        InsertRequestBuilder deltaOp = new InsertRequestBuilder(context, parent, l, connectionBus);
        DataTable deltaTbl = deltaOp.createAssociationTable(vi, association, parent);
        deltaTbl.getDataTableSchema().setColumns(deltaTbl.getDataTableSchema().getColumns());

        // Unlike insertAssociations, the table is flagged as an update before any rows are added.
        deltaTbl.setOperation(CrudOperation.UPDATE);
        
        for (Map.Entry<Long, Long> par : updatedParents.entrySet()) {

            Long lChild = par.getKey();
            IDravivoIdentifier idA = core.createDravivoIdentifier(lChild);

            Long lParent = par.getValue();
            IDravivoIdentifier idB = core.createDravivoIdentifier(lParent);

            DataRowImpl row = deltaTbl.newDataRow();

            // The parent id from the map value is written to column 0 and the child to column 1.
            // This matches the column layout used in insertAssociations.
            row.setValueAt(0, idB.toLong()); // parent
            row.setValueAt(1, idA.toLong()); // child

            deltaTbl.addRow(row);
        }

        DataSetImpl dataSet = new DataSetImpl();
        dataSet.addTables(new DataTable[]{deltaTbl});

        DataBatch operation = connectionBus.createOperation(null);
        dataStore.storeTables(context, operation, dataSet);
    }
}
