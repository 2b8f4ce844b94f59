/*
 * A Scala function value that is applied once per association schema and fills the shared
 * objectMap with the associated objects of one data row. If the association's column is not
 * readable, it does nothing. If the value is not a data table, it falls back to the action's
 * separate retrieves, but only when a cached object exists. For a table with no cached object,
 * every row is added through NullCacheRowAdder. With a cached object, it compares the identifiers
 * the cached object references against the table's primary keys. It adds the rows through
 * CachedRowAdder only when none are missing, and otherwise falls back to separate retrieves.
 */
package com.dravivo.core.action.user;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import scala.MatchError;
import scala.Predef$;
import scala.Serializable;
import scala.collection.IterableLike;
import scala.collection.JavaConverters$;
import scala.collection.Seq;
import scala.collection.TraversableOnce;
import scala.collection.immutable.List;
import scala.collection.immutable.Set;
import scala.collection.mutable.Buffer;
import scala.collection.mutable.Buffer$;
import scala.collection.mutable.HashMap;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure extends AbstractFunction1 implements Serializable {
    public static final long serialVersionUID = 0L;

    /**
     * These are captured once in the constructor. objectMap is public so that the inner adders can
     * write into the same map.
     */
    private final RetrieveByIdWithSchemaAction action;
    private final IDataRow row;
    private final IRetrievalSchema schema;
    public final HashMap objectMap;
    private final IDravivoObject cacheObject;

    public final void apply(IMetaAssociationSchema associationSchema) {
        String associationName = associationSchema.getMetaAssociationName();
        // Despite its name, this variable holds the column index that the access check and
        // getValue use.
        int columnName = this.row.getColumnIndex(associationName);
        if (this.row.hasReadAccess(columnName)) {
            // The value is read under the action's context. A null value fails the instanceof
            // check below and takes the non-table branch.
            Object value = this.row.getValue(this.action.getContext(), columnName);
            // When there is no cached object, a non-table value adds nothing to the map.
            if (!(value instanceof IDataTable)) {
                if (this.cacheObject != null) {
                    this.action.addObjectsUsingSeparateRetrieves(this.cacheObject, this.schema, this.objectMap);
                }
            } else {
                IDataTable table = (IDataTable) value;
                // This Scala view of the table's rows is only used to collect primary keys in the
                // cached-object branch.
                Buffer rows = (Buffer) JavaConverters$.MODULE$.asScalaBufferConverter(table.getRows()).asScala();
                if (this.cacheObject == null) {
                    ((IterableLike) JavaConverters$.MODULE$.asScalaBufferConverter(table.getRows()).asScala()).foreach(new RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure.NullCacheRowAdder(this, associationSchema));
                } else {
                    // PrimaryKeyMapper turns each row into its identifier, and toSet collapses
                    // duplicate keys.
                    Set rowIds = ((TraversableOnce) rows.map(new PrimaryKeyMapper(this), Buffer$.MODULE$.canBuildFrom())).toSet();
                    Object associationValue = this.cacheObject.getValue(this.action.getContext(), associationSchema.getMetaAssociationName());
                    Set ids;
                    // The cached value must be a Scala List of identifiers or a single identifier.
                    // Anything else, including null, throws MatchError.
                    if (associationValue instanceof List) {
                        List associationList = (List) associationValue;
                        ids = associationList.toSet();
                    } else {
                        if (!(associationValue instanceof IDravivoIdentifier)) {
                            throw new MatchError(associationValue);
                        }
                        IDravivoIdentifier identifier = (IDravivoIdentifier) associationValue;
                        // A single identifier is wrapped into a one-element Set so that both
                        // shapes can be compared the same way.
                        ids = (Set) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) (new IDravivoIdentifier[]{identifier})));
                    }

                    // Only use the retrieved rows when they contain every associated object of the cached object
                    Set diff = ids.diff(rowIds);
                    // Example: cached ids {A,B} against row keys {A,B,C} leave an empty
                    // difference, so the rows are added. Cached ids {A,D} leave {D}, so the code
                    // falls back to separate retrieves.
                    if (diff.isEmpty()) {
                        ((IterableLike) JavaConverters$.MODULE$.asScalaBufferConverter(table.getRows()).asScala()).foreach(new RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure.CachedRowAdder(this, associationSchema));
                    } else {
                        this.action.addObjectsUsingSeparateRetrieves(this.cacheObject, this.schema, this.objectMap);
                    }
                }
            }
        }
    }

    /**
     * The inner adders reach the action through this accessor.
     */
    public RetrieveByIdWithSchemaAction getAction() {
        return this.action;
    }

    @Override
    public final Object apply(Object o) {
        apply((IMetaAssociationSchema) o);
        return BoxedUnit.UNIT;
    }

    /**
     * The constructor stores the captured values unchanged. The map passed in is the one that
     * every addition writes to.
     */
    public RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure(RetrieveByIdWithSchemaAction action, IDataRow row, IRetrievalSchema schema, HashMap objectMap, IDravivoObject cacheObject) {
        super();
        this.action = action;
        this.row = row;
        this.schema = schema;
        this.objectMap = objectMap;
        this.cacheObject = cacheObject;
    }

    /**
     * Adds one row of the association table to the shared map, using the association's own
     * retrieval schema. It is used only when the rows cover every identifier the cached object
     * references.
     */
    public final class CachedRowAdder extends AbstractFunction1 implements Serializable {
        public static final long serialVersionUID = 0L;

        private final RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure parent;
        private final IMetaAssociationSchema associationSchema;

        public final void apply(IDataRow row) {
            this.parent.getAction().addObjectsToMap(row, this.associationSchema.getRetrievalSchema(), this.parent.objectMap);
        }

        @Override
        public final Object apply(Object o) {
            apply((IDataRow) o);
            return BoxedUnit.UNIT;
        }

        public CachedRowAdder(RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure parent, IMetaAssociationSchema associationSchema) {
            super();
            this.parent = parent;
            this.associationSchema = associationSchema;
        }
    }

    /**
     * Has the same body as CachedRowAdder and is used when there is no cached object, so every row
     * is added without comparison.
     */
    public final class NullCacheRowAdder extends AbstractFunction1 implements Serializable {
        public static final long serialVersionUID = 0L;

        private final RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure parent;
        private final IMetaAssociationSchema associationSchema;

        public final void apply(IDataRow row) {
            this.parent.getAction().addObjectsToMap(row, this.associationSchema.getRetrievalSchema(), this.parent.objectMap);
        }

        @Override
        public final Object apply(Object o) {
            apply((IDataRow) o);
            return BoxedUnit.UNIT;
        }

        public NullCacheRowAdder(RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure parent, IMetaAssociationSchema associationSchema) {
            super();
            this.parent = parent;
            this.associationSchema = associationSchema;
        }
    }
}
