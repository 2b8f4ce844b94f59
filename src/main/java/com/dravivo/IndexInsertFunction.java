/*
 * A Scala function applied to each (GUID, index) pair: it adds one batched insert to the given
 * prepared statement and records the pair in a shared map. Nothing is sent until the caller
 * executes the batch, which IndexMapBuilder does after visiting every pair.
 */
package com.dravivo;

import java.sql.PreparedStatement;
import java.util.UUID;

import scala.MatchError;
import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.immutable.Map;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

public final class IndexInsertFunction
        extends AbstractFunction1<Tuple2<UUID, Object>, BoxedUnit>
        implements Serializable
{

    private final PreparedStatement statement;
    private final ObjectRef indexMap;

    public final void insertIndex(Tuple2<UUID, Object> uuidIdx) {
        try {
            if (uuidIdx == null) {
                // A null pair matches no pattern, so it raises MatchError rather than a null
                // pointer failure.
                throw new MatchError(uuidIdx);
            }
            UUID uuid = (UUID) uuidIdx._1();
            // The index is narrowed to short both in the statement and in the map, so an index of
            // 32768 would become -32768.
            int i = uuidIdx._2$mcI$sp();
            // Parameter 1 takes the short index and parameter 2 the GUID text, the same order in
            // which IndexMapBuilder's insert assigns those columns.
            this.statement.setShort(1, (short) i);
            this.statement.setString(2, uuid.toString());
            this.statement.addBatch();

            // Rebinds the shared reference to a new immutable map with the pair added; the caller
            // reads the result from that reference.
            this.indexMap.elem = ((Map) this.indexMap.elem).$plus(Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(
                    Predef$.MODULE$.any2ArrowAssoc(uuid), BoxesRunTime.boxToShort((short) i)));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    @Override
    public final BoxedUnit apply(Tuple2<UUID, Object> v1) {
        insertIndex(v1);
        return BoxedUnit.UNIT;

    }

    public IndexInsertFunction(PreparedStatement statement, ObjectRef indexMap) {
        super();
        this.statement = statement;
        this.indexMap = indexMap;

    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
