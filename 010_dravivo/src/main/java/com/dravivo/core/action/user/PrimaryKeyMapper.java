package com.dravivo.core.action.user;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Maps each retrieved row to its primary key so the row ids can be compared as a set with
 * association ids.
 */
public final class PrimaryKeyMapper extends AbstractFunction1<IDataRow, IDravivoIdentifier> implements Serializable {
    public static final long serialVersionUID = 0L;

    @Override
    public final IDravivoIdentifier apply(IDataRow dataRow) {
        // The cast assumes the primary key value is an IDravivoIdentifier. Any other type throws
        // ClassCastException.
        return (IDravivoIdentifier) dataRow.getPrimaryKeyValue();
    }

    // The enclosing closure is not needed for the mapping
    public PrimaryKeyMapper(RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure closure) {
    }
}
