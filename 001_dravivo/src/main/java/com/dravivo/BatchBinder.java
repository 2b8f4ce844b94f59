package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

/**
 * Adds one (GUID, type id) pair to the insert batch: the type id is parameter 1 and the GUID text
 * parameter 2. The pair is also added to the map of new ids held in the ObjectRef.
 */
public final class BatchBinder extends AbstractFunction1<Tuple2<UUID, Object>, Object>
        implements Serializable {
    public static final long serialVersionUID = 0L;
    private final PreparedStatement insertStatement;
    private final ObjectRef newIds;

    public BatchBinder(PreparedStatement insertStatement, ObjectRef newIds) {
        this.insertStatement = insertStatement;
        this.newIds = newIds;
    }

    public final void bind(Tuple2<UUID, Object> entry) {
        UUID guid = entry._1();
        short typeId = (short) BoxesRunTime.unboxToInt(entry._2());
        try {
            insertStatement.setShort(1, typeId);
            insertStatement.setString(2, guid.toString());
            insertStatement.addBatch();
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Error on adding the id of entity " + guid + ".", e);
        }
        newIds.elem = ((scala.collection.immutable.Map) newIds.elem)
                .$plus(Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(
                        Predef$.MODULE$.any2ArrowAssoc(guid), BoxesRunTime.boxToShort(typeId)));
    }

    public final Object apply(Tuple2<UUID, Object> v1) {
        this.bind(v1);
        return BoxedUnit.UNIT;
    }
}
