/*
 * Function applied to each association schema, adding the objects referenced from one data row to
 * a shared HashMap through the owning RetrieveByIdWithSchemaAction. It reads the association's
 * column only when the row grants read access; a nested table value has each of its rows added
 * recursively with the association's own retrieval schema. When a cached object is supplied, the
 * table's primary keys are compared with the ids cached under the same association, and the table
 * rows are used only if every cached id appears among them. Otherwise, or when a cached object
 * exists but the column holds no table, the action falls back to separate retrieves for the cached
 * object.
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
import scala.collection.TraversableOnce;
import scala.collection.immutable.List;
import scala.collection.immutable.Set;
import scala.collection.mutable.Buffer;
import scala.collection.mutable.Buffer$;
import scala.collection.mutable.HashMap;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure extends AbstractFunction1
	implements Serializable
{
	private final RetrieveByIdWithSchemaAction action;
	private final IDataRow row;
	private final IRetrievalSchema retrievalSchema;
	/**
	 * Shared accumulator passed down every recursive addObjectsToMap call; public so the nested
	 * row functions can reach it through the closure.
	 */
	public final HashMap objectMap;
	/**
	 * Null means no cache comparison: table rows are added directly and non-table values are
	 * ignored.
	 */
	private final IDravivoObject cacheObject;

	public final void apply(IMetaAssociationSchema associationSchema)
	{
		String metaName = associationSchema.getMetaAssociationName();
		int pos = this.row.getColumnIndex(metaName);
		// Without read access the association is skipped entirely and nothing is added for it.
		if (this.row.hasReadAccess(pos)) {
			Object member = this.row.getValue(getAction().getContext(), pos);
			BoxedUnit localBoxedUnit;
			if ((member instanceof IDataTable))
			{
				IDataTable referencedObjects = (IDataTable)member;
				Buffer rows = (Buffer)JavaConverters$.MODULE$.asScalaBufferConverter(referencedObjects.getRows()).asScala();

				if (this.cacheObject == null) {
					// Adds each nested row using the association's retrieval schema, not the outer
					// one, into the same map.
					final class AddTableRows extends AbstractFunction1 implements Serializable
					{
						private final RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure closure;
						private final IMetaAssociationSchema associationSchema;

						public final void apply(IDataRow tableRow)
						{
							closure.getAction().com$dravivo$core$action$user$RetrieveByIdWithSchemaAction$$addObjectsToMap(tableRow, associationSchema.getRetrievalSchema(), closure.objectMap);
						}

						@Override
						public final Object apply(Object tableRow)
						{
							apply((IDataRow) tableRow);
							return BoxedUnit.UNIT;
						}

						public AddTableRows(RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure closure, IMetaAssociationSchema associationSchema)
						{
							this.closure = closure;
							this.associationSchema = associationSchema;
						}
					}
					((IterableLike)JavaConverters$.MODULE$.asScalaBufferConverter(referencedObjects.getRows()).asScala()).foreach(new AddTableRows(this, associationSchema));

					localBoxedUnit = BoxedUnit.UNIT;
				}
				else
				{
					// Collects each nested row's primary key as an identifier; the cast assumes
					// every primary key is an IDravivoIdentifier.
					Set dravivoIds = ((TraversableOnce)rows.map(new AbstractFunction1<IDataRow, IDravivoIdentifier>()
					{
						@Override
						public final IDravivoIdentifier apply(IDataRow reference)
						{
							return (IDravivoIdentifier) reference.getPrimaryKeyValue();
						}
					}
					, Buffer$.MODULE$.canBuildFrom())).toSet();
					Object cachedValue = this.cacheObject.getValue(getAction().getContext(), associationSchema.getMetaAssociationName());

					Set cachedDravivoIds = null;
					// The cached value must be a List of ids or a single id; anything else,
					// including null, ends in MatchError.
					if ((cachedValue instanceof List)) cachedDravivoIds = ((List)cachedValue).toSet();
					else if ((cachedValue instanceof IDravivoIdentifier))
						cachedDravivoIds = (Set)Predef$.MODULE$.Set().apply(Predef$.MODULE$.wrapRefArray((Object[])new IDravivoIdentifier[] { (IDravivoIdentifier)cachedValue }));
					else {
						throw new MatchError(cachedValue);
					}

					// The table may hold extra ids but must cover all cached ones. Example: cached
					// {A, B} with table {A, B, C} gives an empty diff, so the table rows are used;
					// cached {A, D} with table {A, B} leaves {D}, so separate retrieves are used.
					if (cachedDravivoIds.diff(dravivoIds).isEmpty()) {
						final class AddCachedTableRows extends AbstractFunction1 implements Serializable
						{
							private final RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure closure;
							private final IMetaAssociationSchema associationSchema;

							public final void apply(IDataRow tableRow)
							{
								closure.getAction().com$dravivo$core$action$user$RetrieveByIdWithSchemaAction$$addObjectsToMap(tableRow, associationSchema.getRetrievalSchema(), closure.objectMap);
							}

							@Override
							public final Object apply(Object tableRow)
							{
								apply((IDataRow) tableRow);
								return BoxedUnit.UNIT;
							}

							public AddCachedTableRows(RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure closure, IMetaAssociationSchema associationSchema)
							{
								this.closure = closure;
								this.associationSchema = associationSchema;
							}
						}
						((IterableLike)JavaConverters$.MODULE$.asScalaBufferConverter(referencedObjects.getRows()).asScala()).foreach(new AddCachedTableRows(this, associationSchema));

						localBoxedUnit = BoxedUnit.UNIT;
					}
					else {
						// The fallback receives the outer retrieval schema and the cached object
						// rather than the table rows.
						getAction().com$dravivo$core$action$user$RetrieveByIdWithSchemaAction$$addObjectsUsingSeparateRetrieves(this.cacheObject, this.retrievalSchema, this.objectMap);
						localBoxedUnit = BoxedUnit.UNIT;
					}
				}
			}
			else
			{
				// A non-table value with no cached object adds nothing.
				if (this.cacheObject == null) localBoxedUnit = BoxedUnit.UNIT; else {
					getAction().com$dravivo$core$action$user$RetrieveByIdWithSchemaAction$$addObjectsUsingSeparateRetrieves(this.cacheObject, this.retrievalSchema, this.objectMap);
					localBoxedUnit = BoxedUnit.UNIT;
				}
			}BoxedUnit localBoxedUnit1 = localBoxedUnit;
		}
	}

	public RetrieveByIdWithSchemaAction getAction()
	{
		return this.action;
	}

	/**
	 * Generic entry point that casts to the association schema and delegates to the typed apply.
	 */
	@Override
	public final Object apply(Object associationSchema)
	{
		apply((IMetaAssociationSchema) associationSchema);
		return BoxedUnit.UNIT;
	}

	public RetrieveByIdWithSchemaActionAnonfunComDravivoCoreActionUserRetrieveByIdWithSchemaActionAddObjectsToMapClosure(RetrieveByIdWithSchemaAction action, IDataRow row, IRetrievalSchema retrievalSchema, HashMap objectMap, IDravivoObject cacheObject)
	{
		this.action = action;
		this.row = row;
		this.retrievalSchema = retrievalSchema;
		this.objectMap = objectMap;
		this.cacheObject = cacheObject;
	}
}
