/*
 * Resolves the select list of a parsed OQL query into concrete, secured column references bound to
 * the from entries, joins and name generator held by a QueryContext. The public entry points walk
 * the query's select columns, and dispatchColumn picks a resolver by each column's runtime type.
 * Compound expressions (groups, functions, CASE, aggregates) resolve their parts recursively with
 * nested set to true, so usually only the top-level expression is registered in the context's
 * select list. Location paths are routed by element count: one element is searched across all from
 * entries, two elements name a from entry plus attribute, and longer paths go through
 * JoinPathResolver, which adds left outer joins. A '*' expands to the retrieval schema's listed
 * members when it names any primitives; otherwise it expands to the id, the specialization column,
 * every non-binary declared primitive and the super-object columns.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueIdentifier;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Each resolver is bound to one context for its whole life: it reads the query, from entries,
 * joins, request and retrieval schema from it and writes every resolved column back into it.
 */
public class LocationResolver {
	
	/**
	 * Source of the query and its metadata, and also the sink that collects select columns and
	 * primitive columns.
	 */
	private final QueryContext context;
	/**
	 * Taken once from the context; turns meta names into the table, column and sequence names used
	 * in the generated columns.
	 */
	private final NameGenerator nameGenerator;
	
	public LocationResolver(QueryContext context) {
		this.context = context;
		this.nameGenerator = context.getNames();
	}
	
	/**
	 * Each top-level column is dispatched with nested set to false, so the resolver itself
	 * registers each result in the context.
	 */
	public void resolveAllColumns() {
		Iterator<SelectColumn> iter = context.getQuery().getSelectColumns().iterator();
		while (iter.hasNext()) {
			SelectColumn c = iter.next();
			dispatchColumn(c, false);
		}
	}
	
	/**
	 * Used when the query reads from a sub query: only a bare '*' location is accepted, and it is
	 * registered by its unique name without any meta-object lookup; any other name or column type
	 * throws.
	 */
	public void resolveSubQueryColumns() {
		Iterator<SelectColumn> iter = context.getQuery().getSelectColumns().iterator();
		while (iter.hasNext()) {
			SelectColumn c = iter.next();
			if (c instanceof SelectorLocation) {
				SelectorLocation l = (SelectorLocation)c;
				if (!"*".equals(l.getName())) {
					throw new ConnectionBusRuntimeException("Select columns with a sub query may only contains a * identifier.");
				}
				registerColumn(new SecureSelectorLocation(l.getUniqueName()));
			} else {
				throw new ConnectionBusRuntimeException("Select columns with a sub query may only contains a * identifier.");
			}
		}
	}
	
	public void resolveColumn(SelectColumn column) {
		dispatchColumn(column, false);
	}
	
	/**
	 * Returns the resolved column, which is either a new object (values, simple locations) or the
	 * same instance updated in place (groups, functions, CASE, aggregates, sub queries). With
	 * nested true the caller owns registration, e.g. for COUNT(x) the location x is resolved
	 * nested and only the aggregate is registered.
	 */
	private SelectColumn dispatchColumn(SelectColumn column, boolean nested) {
		SelectColumn result = null;
		if (column instanceof SelectorLocation) {
			result = resolveLocation((SelectorLocation)column, nested);
		} else if (column instanceof AggregateExpr) {
			result = resolveAggregate((AggregateExpr)column, nested);
		} else if (column instanceof Value) {
			/*
			 * Non nested values are registered in the select list
			 */
			result = resolveValue((Value)column);
			if (!nested) {
				registerColumn(result);
			}
		} else if (column instanceof SelectColumnGroup) {
			result = resolveColumnGroup((SelectColumnGroup)column, nested);
		} else if (column instanceof ExtendedFunction) {
			result = resolveFunction((ExtendedFunction) column, nested);
		} else if (column instanceof CaseExpr) {
			result = resolveCase((CaseExpr) column, nested);
		} else if (column instanceof WhereClauseItem) {
			result = resolveWhereItem((WhereClauseItem) column, nested);
		} else if (column instanceof SubQuery) {
			// The sub query is translated in its own child context: it inherits this query's
			// predefined parameter values, asks for RAW results, has this context as parent, and
			// copies the cascade and security-disabled flags from this setup.
			SelectQuery q = context.getQuery();		
			SubQuery sq = (SubQuery)column;		
			RetrievalSchemaImpl dependencyOptions = new RetrievalSchemaImpl();
			dependencyOptions.setAssociationDepth(-1);	
			SelectQuery query = sq.getQuery();	
			query.setPreDefinedParameterValues(q.getPreDefinedParameterValues());	
			QueryOptions qo = new QueryOptions(context, query);
			qo.setRetrievalSchema(dependencyOptions);
			qo.setResultType(ResultType.RAW);
			qo.setParent(context);
			qo.setEnabled(false);
			qo.setCascade(context.getSetup().isCascade());
			qo.setSecurityDisabled(context.getSetup().securityDisabled);
			QueryContext queryContext = QueryMapper.translate(qo);
			// The translated setup replaces the sub query's original query, so the returned column
			// carries the translated form.
			sq.setQuery(queryContext.getSetup());
			result = sq;
			if (!nested) {
				registerColumn(result);
			}
		}else {
			throw new ConnectionBusRuntimeException("Instances of " + (column == null ? "NULL" : column.getClass()) + " ('" + column  + "') aren't supported yet in queries.");
		}
		return result;
	}
	
	/**
	 * The splitter is installed before size() and get() are read, and the element count decides
	 * the route; three or more elements need a join path.
	 */
	private SelectColumn resolveLocation(SelectorLocation column, boolean nested) {
		
		column.setLocationSplitter(new ColumnPathLocationSplitter(context.getCore()));
		
		SelectColumn result;
		
		switch (column.size()) {
		case 0:
			// Empty
			throw new ConnectionBusRuntimeException("Select location has no specification.");

		case 1:
			// First element
			result = resolveSingleLocation(column, nested);
			break;
			
		case 2:
			// Meta-Class/First element
			result = resolveObjectLocation(column, nested);
			break;
			
		default:
			result = resolveJoinLocation(column, nested);
			break;
		}
		return result;
	}
	
	/**
	 * The first element must name a from entry here or in a parent context. A second element of
	 * '*' expands columns and returns null, 'id' yields the id column, 'submetaobjectname' yields
	 * the specialization column for objects in an inheritance chain, and any other name is
	 * resolved as an attribute or association.
	 */
	private SelectorLocation resolveObjectLocation(SelectorLocation column, boolean nested) {
		SecureSelectorLocation result = null;
		String tableName = column.getFirstElement();
		FromEntry fromEntry = this.findMetaObject(tableName);
		if (fromEntry == null) {
			throw new ConnectionBusRuntimeException("The attribute '" + column.getName() + "' refers to the meta object '" + tableName + "' which doesn't exist in this query.");
		}
		
		if (column.get(1).equals("*")) {
			fromEntry.mark();
			IRetrievalSchema schema = context.getRetrievalSchema();
			// Requests for rights only get nothing but the id column, flagged with setAccessToAll.
			if (context.getRequest().mustRetrieveOnlyRights()) {
				SecureSelectorLocation idColumn = fromEntry.getIdColumn();
				idColumn.setAccessToAll();
				registerColumn(idColumn);
			} else if (schema == null || schema.getMetaPrimitiveNames().size() == 0) {
				addAllObjectColumns(fromEntry);
			} else {
				IMetaObject meta = fromEntry.getMetaObject();
				// For ENTITY results the id comes first, followed by the specialization name
				// column when the object has sub objects, before the schema's own primitives.
				if (ResultType.ENTITY.equals(context.getRequest().getResultType())) {
					SecureSelectorLocation idColumn = fromEntry.getIdColumn();
					idColumn.setAccessToAll();
					registerColumn(idColumn);
					if (meta.getSubObjects().size() > 0) {
						SecureSelectorLocation subMetaObjectColumn = fromEntry.getSubMetaObjectColumn();
						subMetaObjectColumn.setAccessToAll();
						subMetaObjectColumn.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
						registerColumn(subMetaObjectColumn);
					}
				}
				// Every listed primitive must exist on the meta object or the query fails; virtual
				// primitives are logged as errors and skipped instead.
				Collection<String> names = schema.getMetaPrimitiveNames();
				ILogNode logger = context.getCore().getLogger("ConnectionBus_Mapping");
				for(String name : names) {
					IMetaPrimitive mp = meta.getMetaPrimitive(name);
					if (mp == null) {
						throw new ConnectionBusRuntimeException("Object '" + meta.getName() + "' doesn't contain column '" + name + "'");
					}
					if (mp.isVirtual()) {
						logger.error("Meta primitive '" + mp.getParent().getName() + "'.'" + mp.getName() + "' is a virtual attribute and cannot be used to retrieve column data from the database.");
					} else {
						FromLocation fromLocation = fromEntry.getFromLocation();
						SecureSelectorLocation primitiveColumn = createPrimitiveColumn(fromLocation, meta, mp, false);
						registerPrimitiveColumn(fromLocation, mp, primitiveColumn);
					}
				}
				// From the association schemas only System.owner and System.changedBy become
				// columns here; every other association in the schema is left out.
				if (schema.getMetaAssociationSchemas() != null) {
					for(IMetaAssociationSchema aschema : schema.getMetaAssociationSchemas()) {
						if (isOwnerOrChangedBy(aschema.getMetaAssociationName())) {
							IMetaAssociation ma = meta.getMetaAssociationParent(aschema.getMetaAssociationName());
							if (ma == null) {
								throw new ConnectionBusRuntimeException("Object '" + meta.getName() + "' doesn't contain association '" + aschema.getMetaAssociationName() + "'");
							}
							SecureSelectorLocation associationColumn = createAssociationColumn(fromEntry.getFromLocation(), meta, ma, false);
							registerColumn(associationColumn);
						}
					}
				}
			}
		} else {
			// meta object together with 'id' refers to the object's id
			String name = column.get(1);
			// If the current from element is this entry's own location, the entry's shared id
			// column is reused; for any other from element, including ones that are not locations,
			// a fresh id column is built.
			if (name.equalsIgnoreCase("id")) {
				FromClauseElement fe = context.getCurrentFrom();
				if (fe instanceof FromLocation) {
					FromLocation f = (FromLocation) fe;
					if (f.equals(fromEntry.getElement())) {
						result = fromEntry.getIdColumn();
					} else {
						result = fromEntry.buildIdColumn(false, true);
					}
				} else {
					result = fromEntry.buildIdColumn(false, true);
				}
				// An alias replaces both the alias and the full name of the resulting column.
				if (column.getAlias() != null) {
					result.setAlias(column.getAlias());
					result.setFullName(column.getAlias());
				}
				// A nested id is still added to the select columns directly, so the id appears in
				// the select list whether or not nested is set.
				if (nested) {
					context.addSelectColumn(result);
				}
			} else if (name.equalsIgnoreCase("submetaobjectname") && (fromEntry.getMetaObject().getSubObjects().size() > 0 || fromEntry.getMetaObject().getSuperObject() != null)) {
				fromEntry.mark();
				IMetaObject meta = fromEntry.getMetaObject();
				// For a leaf object the loop climbs to the root of the chain, e.g. C extends B
				// extends A with no sub objects ends with meta = A, and the column source is built
				// on that root.
				if (meta.getSubObjects().size() == 0) {
					for(IMetaObject sup = meta.getSuperObject() ; sup != null ; sup = sup.getSuperObject()) {
						meta = sup;
					}
				}
				ColumnSource primitive = new ColumnSource(meta, name);
				result = createSpecColumn(fromEntry.getFromLocation(), fromEntry.getMetaObject(), primitive, false);
				result.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
				result.setAccessToAll();
				if (column.getAlias() != null) {
					result.setAlias(column.getAlias());
					result.setFullName(column.getAlias());
				}
			} else {
				fromEntry.mark();
				result = resolveAttributeColumn(fromEntry, name, column);
			}
			if (!nested) {
				registerColumn(result);
			}
		}
		// The parsed operator type carries over to the result; the '*' branches leave result null
		// and skip it.
		if (result != null && column.getOperatorType() != null) {
			result.setOperatorType(column.getOperatorType());
		}
		return result;
	}
	
	/**
	 * Exact, case-sensitive comparison, unlike the case-insensitive checks for 'id' and
	 * 'submetaobjectname'.
	 */
	private boolean isOwnerOrChangedBy(String name) {
		return name.equals("System.owner") || name.equals("System.changedBy");
	}
	
	/*
	 * Looks up the from entry in this context and then in the parent contexts
	 */
	private FromEntry findMetaObject(String name) {
		// The local context is checked first; parents are then tried nearest first until a match
		// or the root, and null is returned when none of them has the name.
		FromEntry result = context.getFromsByName().get(name);
		
		if (result == null) {
			QueryContext ctx = context;
			do {
				if (ctx.getParent() == null) {
					break;
				}
				ctx = ctx.getParent();
				result = ctx.getFromsByName().get(name);
			} while (result == null);
		}
		return result;
	}
	
	/**
	 * A primitive wins over an association of the same name; if neither exists the query fails. A
	 * SecureSelectorLocation's own full name overrides the one set from its alias.
	 */
	private SecureSelectorLocation resolveAttributeColumn(FromEntry entry, String name, SelectorLocation location) {
		
		IMetaObject meta = entry.getMetaObject();
		IMetaPrimitive metaPrimitive = meta.getMetaPrimitive(name);
		IMetaAssociation metaAssociation = null;
		if (metaPrimitive == null) {
			metaAssociation = meta.getMetaAssociationParent(name);
			if (metaAssociation == null) {
				throw new ConnectionBusRuntimeException("Object '" + meta.getName() + "' doesn't contain column '" + name + "'");
			}
		}
		SecureSelectorLocation result;
		FromLocation fromLocation = entry.getFromLocation();
		if (metaPrimitive != null) {
			result = createPrimitiveColumn(fromLocation, meta, metaPrimitive, false);
		} else {
			result = createAssociationColumn(fromLocation, meta, metaAssociation, false);
		}
		
		if (location != null) {		
			if (location.getAlias() != null) {
				result.setAlias(location.getAlias());
				result.setFullName(location.getAlias());
			} 
			if (location instanceof SecureSelectorLocation) {
				result.setFullName(((SecureSelectorLocation) location).getFullName());
			}
		}		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private SelectorLocation resolveSingleLocation(SelectorLocation column, boolean nested) {
		SecureSelectorLocation result = null;
		Map<String, FromEntry> map = context.getFromsByName(); 
		
		if (column.getName().equals("*")) {
			IRetrievalSchema schema = context.getRetrievalSchema();
			if (context.getRequest().mustRetrieveOnlyRights()) {
				// Only the first from entry in the map's iteration order supplies the id; with no
				// entries at all, next() throws NoSuchElementException.
				SecureSelectorLocation idColumn = map.values().iterator().next().getIdColumn();
				idColumn.setAccessToAll();
				registerColumn(idColumn);				
			} else if (schema == null || schema.getMetaPrimitiveNames().size() == 0) {
				// Each from entry is marked and fully expanded, so a join over several objects
				// selects all of their columns.
				Collection<FromEntry> fromEntryCollection = map.values();
				Iterator<FromEntry> fromIter = fromEntryCollection.iterator();
				while (fromIter.hasNext()) {
					FromEntry fe = fromIter.next();
					fe.mark();
					addAllObjectColumns(fe);
				}
			} else {
				if (ResultType.ENTITY.equals(context.getRequest().getResultType())) {
					FromEntry first = map.values().iterator().next();
					SecureSelectorLocation idColumn = first.getIdColumn();
					idColumn.setAccessToAll();
					registerColumn(idColumn);
					if (first.getMetaObject().getSubObjects().size() > 0) {
						SecureSelectorLocation subMetaObjectColumn = first.getSubMetaObjectColumn();
						subMetaObjectColumn.setAccessToAll();
						subMetaObjectColumn.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
						registerColumn(subMetaObjectColumn);
					}
				}
				
				// Each schema name is looked up across all from entries and registers itself,
				// since nested is false; a name no entry has raises the not-found error.
				for(String name : schema.getMetaPrimitiveNames()) {
					resolveMapAttribute(map, name, null, false);
				}
				if (schema.getMetaAssociationSchemas() != null) {
					Iterator<IMetaAssociationSchema> schemaIter = schema.getMetaAssociationSchemas().iterator();
					while (schemaIter.hasNext()) {
						IMetaAssociationSchema childSchema = schemaIter.next();
						if (isOwnerOrChangedBy(childSchema.getMetaAssociationName())) {
							resolveMapAttribute(map,  childSchema.getMetaAssociationName(), null, false);
						}
					}
				}
			}
		} else {
			result = resolveMapAttribute(map, column.getName(), column, nested);
		}
		if (result != null && column.getOperatorType() != null) {
			result.setOperatorType(column.getOperatorType());
		}
		return result;
	}
	
	/**
	 * Scans the from entries in map order and stops at the first match; entries that have neither
	 * a primitive nor an association of that name are skipped with continue. Primitives are
	 * registered together with their from location, associations as plain columns.
	 */
	private SecureSelectorLocation resolveMapAttribute(Map<String, FromEntry> map, String name, SelectorLocation location, boolean nested) {

		SecureSelectorLocation result = null;
		Collection<FromEntry> fromEntryCollection = map.values();
		boolean found = false;
		for (FromEntry entry : fromEntryCollection) {
			// 'id' matches the first entry scanned, and when nested its column is still added to
			// the select columns directly.
			if (name.equalsIgnoreCase("id")) {
				result = entry.getIdColumn();
				if (location != null && location.getAlias() != null) {
					result.setAlias(location.getAlias());
					result.setFullName(location.getAlias());
				}
				if (!nested) {
					registerColumn(result);
				} else {
					context.addSelectColumn(result);
				}
				found = true;
				break;
			} else if (name.equalsIgnoreCase("submetaobjectname") && (entry.getMetaObject().getSubObjects().size() > 0 || entry.getMetaObject().getSuperObject() != null)) {
				found = true;
				entry.mark();
				IMetaObject meta = entry.getMetaObject();
				if (meta.getSubObjects().size() == 0) {
					for(IMetaObject sup = meta.getSuperObject() ; sup != null ; sup = sup.getSuperObject()) {
						meta = sup;
					}
				}
				ColumnSource cs = new ColumnSource(meta, name);
				result = createSpecColumn(entry.getFromLocation(), entry.getMetaObject(), cs, false);
				result.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
				result.setAccessToAll();
				if (location != null && location.getAlias() != null) {
					result.setAlias(location.getAlias());
					result.setFullName(location.getAlias());
				}
				if (!nested) {
					registerColumn(result);
				}
				break;
			} else {
				IMetaObject meta = entry.getMetaObject();
				IMetaPrimitive metaPrimitive = meta.getMetaPrimitive(name);
				IMetaAssociation metaAssociation = null;
				if (metaPrimitive == null) {
					metaAssociation = meta.getMetaAssociationParent(name);
					if (metaAssociation == null) {
						continue;
					}
				}
				
				if (metaPrimitive != null && metaPrimitive.isVirtual()) {
					context.getCore().getLogger("ConnectionBus_Mapping").error("Meta primitive '" + metaPrimitive.getParent().getName() + "'.'" + metaPrimitive.getName() + "' is a virtual attribute and cannot be used to retrieve column data from the database.");
					break;
				}
				entry.mark();
				FromLocation fromLocation = entry.getFromLocation();
				if (metaPrimitive != null) {
					result = createPrimitiveColumn(fromLocation, meta, metaPrimitive, false);
				} else {
					result = createAssociationColumn(fromLocation, meta, metaAssociation, false);
				}
				
				if (location != null && location.getAlias() != null) {
					result.setAlias(location.getAlias());
					result.setFullName(location.getAlias());
				}
				if (!nested) {
					if (metaPrimitive != null) {
						registerPrimitiveColumn(fromLocation, metaPrimitive, result);
					} else {
						registerColumn(result);
					}
				}
				found = true;
				break;
			}
		}
		
		// Builds a message listing the last element of each from location, e.g. entries Order and
		// Customer give "No attribute found with name 'x' in location(s) [Order, Customer].";
		// delete(0, 2) drops the leading ", ", and with no entries the bracket part is left out.
		if (!found) {
			StringBuilder sb = new StringBuilder();
			sb.append("No attribute found with name '" + name + "'");
			boolean firstFrom = true;
			StringBuilder fd = new StringBuilder();
			for (FromEntry from : fromEntryCollection) {
				Location fr = from.getFromLocation();
				fd.append(", ");
				fd.append(fr.getLastElement());
				firstFrom = false;
			}
			if (!firstFrom) {
				fd.delete(0, 2);
				fd.insert(0, " in location(s) [");
				fd.append("]");
				sb.append(fd);
			}
			sb.append('.');
			throw new ConnectionBusRuntimeException(sb.toString());
		}
		return result;
	}
	
	/**
	 * JoinPathResolver walks the multi-element path; when it reports an alias, the join is forced
	 * to LEFT_OUTER, so rows without a related object stay in the result, and is stored under that
	 * alias in the owning context's joins, or in this context's when none is given.
	 */
	private SelectColumn resolveJoinLocation(SelectorLocation location, boolean nested) {
		ColumnReference ref = JoinPathResolver.resolvePath(context, location, JoinOperator.JoinOperatorType.LEFT_OUTER);
		
		if (ref.getAlias() != null) {
			JoinClauseElement join = ref.getJoinElement();
			join.setOperatorType(JoinOperator.JoinOperatorType.LEFT_OUTER);
			(ref.getContext() != null ? ref.getContext().getJoins() : context.getJoins()).addJoin(ref.getAlias(), join);
		}
		
		SelectColumn result = ref.getColumn();
		if (!nested) {
			registerColumn(result);
		}
		return result;
	}
	
	/**
	 * String literals first pass through token resolution: a Calendar becomes a date, an object
	 * becomes its id, a String stays a string, and any other result keeps the original value.
	 */
	private SelectColumn resolveValue(Value value) {
		Value newValue = null;
		if (value instanceof ValueString) {
			Object resolvedValue = context.getCore().resolveTokens(context.getContext(), ((ValueString)value).getValue());
			if (resolvedValue instanceof Calendar) {
				Calendar cal = (Calendar) resolvedValue;
				newValue = new ValueDate(cal);
			} else if (resolvedValue instanceof IDravivoObject) {
				IDravivoObject mxObj = (IDravivoObject) resolvedValue;
				newValue = new ValueIdentifier(mxObj.getId());
			} else if (resolvedValue instanceof String) {
				newValue = new ValueString((String)resolvedValue);
			}
		}
		if (newValue == null) {
			newValue = value;
		}
		// Strings and dates end up as ValueUnknown carrying the value, dates as
		// java.sql.Timestamp, so literals are handed on as parameter values.
		if (newValue instanceof ValueString) {
			newValue = ValueUnknown.getInstanceWithValue(((ValueString)newValue).getValue());
		} else if (newValue instanceof ValueDate) {
			newValue = ValueUnknown.getInstanceWithValue(new Timestamp(((ValueDate)newValue).getValue().getTime()));
		} else if (newValue instanceof ValueUnknown) {
			ValueUnknown unknownValue = (ValueUnknown) newValue;
			// A named parameter takes its predefined value, with Date converted to Timestamp; with
			// no predefined value it becomes ValueNull.
			if (unknownValue.getParameterName() != null) {
				ParameterValue preDefParamValue = context.getQuery().getPreDefinedParameterValue(unknownValue.getParameterName());
				if (preDefParamValue == null) {
					newValue = ValueNull.getInstance();
				} else {
					Object paramValue = preDefParamValue.getValue();
					if (paramValue instanceof Date) {
						paramValue = new Timestamp(((Date) paramValue).getTime());
					}
					unknownValue.setParameterValue(paramValue);
				}
			}
		}
		// Alias and operator type come from the original value because newValue may be a fresh
		// object.
		newValue.setAlias(value.getAlias());
		newValue.setOperatorType(value.getOperatorType());
		return newValue;
	}
	
	/**
	 * Each member is replaced in place through ListIterator.set with its nested resolution, and
	 * the group as a whole is registered once.
	 */
	private SelectColumnGroup resolveColumnGroup(SelectColumnGroup g, boolean nested) {
		ListIterator<SelectColumn> iter = g.getColumns().listIterator();
		while (iter.hasNext()) {
			iter.set(dispatchColumn(iter.next(), true));
		}
		if (!nested) {
			registerColumn(g);
		}
		return g;
	}
	
	private SelectColumn resolveFunction(ExtendedFunction f, boolean nested) {
		// nextvalue takes an attribute location as its first argument and uses the first from
		// element as the table; that element must be a FromLocation or the cast fails.
		if ("nextvalue".equals(f.getFunctionName())) {
			ListIterator<SelectColumn> iter = f.getSelectColumnsIterator();
			Location location = (Location) iter.next();
			SelectQuery query = context.getQuery();
			FromLocation fromLocation = (FromLocation) query.getFrom().getElements().get(0);
			// The from clause is removed from the query, and the argument is replaced by a string
			// holding the generated sequence name; the function result is typed Long.
			query.setFrom(null);
			String table = nameGenerator.tableName(fromLocation.getName());
			String column = nameGenerator.columnName(fromLocation.getName(), location.getName());
			String sequenceName = nameGenerator.sequenceName(table, column);
			ValueString value = new ValueString(sequenceName);
			iter.set(value);
			f.setPrimitiveType(IMetaPrimitive.PrimitiveType.Long);
		} else {
			// Any other function resolves its arguments nested and replaces them in place.
			ListIterator<SelectColumn> iter = f.getSelectColumnsIterator();
			while (iter.hasNext()) {
				iter.set(dispatchColumn(iter.next(), true));
			}
		}
		if (!nested) {
			registerColumn(f);
		}
		return f;
	}
	
	private SelectColumn resolveAggregate(AggregateExpr epx, boolean nested) {
		final SelectColumn expr = epx.getExpr();
		boolean resolve = true;
		
		if (expr instanceof SelectorLocation) {
			SelectorLocation selectorLocation = (SelectorLocation)expr;
			// For '*' aggregates such as COUNT(*) or COUNT(T.*), a qualified path is collapsed to
			// a bare '*', no column is resolved, and every from entry is marked.
			if ("*".equals(selectorLocation.getLastElement())) {
				if (selectorLocation.size() > 1) {
					selectorLocation.setName("*");
				}
				resolve = false;
				selectorLocation.setAccessToAll();
				Iterator<FromEntry> iter = context.getFromsByName().values().iterator();
				while (iter.hasNext()) {
					FromEntry e = iter.next();
					e.mark();
				}
			}
		}
		if (resolve) {
			SelectColumn exprCol = dispatchColumn(expr, true);
			
			if (exprCol instanceof SecureSelectorLocation) {
				// For every aggregate other than MIN and MAX the resolved location is unhidden and
				// unsecured.
				if (!AggregateExpr.AggregateFunction.MIN.equals(epx.getAggregateFunction()) && 
					!AggregateExpr.AggregateFunction.MAX.equals(epx.getAggregateFunction())) {
					// forget about security
					SecureSelectorLocation sel = (SecureSelectorLocation)exprCol;
					sel.setHidden(false);
					sel.setSecured(false);
				}
			}
			epx.setExpr(exprCol);
		}
		if (!nested) {
			registerColumn(epx);
		}
		return epx;
	}
	
	/**
	 * The switch, each WHEN and THEN, and the ELSE are resolved nested and replaced in place; a
	 * missing switch or ELSE is skipped.
	 */
	private SelectColumn resolveCase(CaseExpr expr, boolean nested) {
		if (expr.getSwitchExpr() != null) {
			expr.setSwitchExpr(dispatchColumn(expr.getSwitchExpr(), true));
		}
		Iterator<CaseExpr.WhenClause> wcit = expr.getWhenClauses().iterator();
		while (wcit.hasNext()) {
			CaseExpr.WhenClause wc = wcit.next();
			wc.setWhenExpr(dispatchColumn(wc.getWhenExpr(), true));
			wc.setThenExpr(dispatchColumn(wc.getThenExpr(), true));
		}
		if (expr.getElseExpr() != null) {
			expr.setElseExpr(dispatchColumn(expr.getElseExpr(), true));
		}
		if (!nested) {
			registerColumn(expr);
		}
		return expr;
	}
	
	private SelectColumn resolveWhereItem(WhereClauseItem item, boolean nested) {
		// The column builder translates the item, and the translated item is what gets returned
		// and registered.
		item = context.getColumnBuilder().translateWhereItem(item, false);
		if (!nested) {
			registerColumn(item);
		}
		return item;
	}
	
	/**
	 * A ColumnJoinBuilder is created per call and may return an existing column for the same
	 * source; the result must be a SecureSelectorLocation, and the primitive is attached so its
	 * type and security information follow it.
	 */
	private SecureSelectorLocation createPrimitiveColumn(FromLocation location, IMetaObject meta, IMetaPrimitive primitive, boolean nested) {
		ColumnJoinBuilder builder = new ColumnJoinBuilder(context, location, meta);
		ColumnReference ref = builder.getOrCreateColumn(context, new ColumnSource(primitive), nested);
		SecureSelectorLocation result = (SecureSelectorLocation) ref.getColumn();
		result.setMetaPrimitive(primitive);
		return result;
	}
	
	/**
	 * No primitive type is set here; both callers set String themselves.
	 */
	private SecureSelectorLocation createSpecColumn(FromLocation location, IMetaObject meta, ColumnSource cs, boolean nested) {
		ColumnJoinBuilder builder = new ColumnJoinBuilder(context, location, meta);
		ColumnReference ref = builder.getOrCreateColumn(context, cs, nested);
		return (SecureSelectorLocation) ref.getColumn();
	}
	
	/**
	 * Association columns are typed as TypeHolder.referenceType.
	 */
	private SecureSelectorLocation createAssociationColumn(FromLocation location, IMetaObject meta, IMetaAssociation association, boolean nested) {
		ColumnJoinBuilder builder = new ColumnJoinBuilder(context, location, meta);
		ColumnReference ref = builder.getOrCreateColumn(context, new ColumnSource(association), nested);
		SecureSelectorLocation result = (SecureSelectorLocation) ref.getColumn();
		result.setPrimitiveType(TypeHolder.referenceType);
		return result;
	}
	
	/**
	 * Adds the id first, then the specialization column for objects with sub objects, then each
	 * declared non-virtual, non-binary primitive as alias.column with the primitive name as full
	 * name, and finally the super-object columns.
	 */
	private void addAllObjectColumns(FromEntry entry) {
		String columnName;
		FromLocation fromLocation = entry.getFromLocation();
		IMetaObject meta = entry.getMetaObject();
		String alias = entry.getEffectiveAlias();
		
		SecureSelectorLocation dravivoObjectId = entry.getIdColumn();
		dravivoObjectId.setAccessToAll();
		registerColumn(dravivoObjectId);
		
		if (meta.getSubObjects().size() > 0) {
			SecureSelectorLocation dravivoObjectSubMetaObjectColumn = entry.getSubMetaObjectColumn();
			dravivoObjectSubMetaObjectColumn.setAccessToAll();
			dravivoObjectSubMetaObjectColumn.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
			registerColumn(dravivoObjectSubMetaObjectColumn);
		}
		
		for (IMetaPrimitive primitive : meta.getNonVirtualDeclaredMetaPrimitives()) {
			if (primitive.getType().equals(IMetaPrimitive.PrimitiveType.Binary)) {
				continue;
			}
			columnName = nameGenerator.columnName(primitive);
			SecureSelectorLocation secLocation = new SecureSelectorLocation(alias + "." + columnName);
			secLocation.setFullName(primitive.getName());
			secLocation.setMetaPrimitive(primitive);
			SelectColumnInfo info = new SelectColumnInfo(primitive); 
			info.setFromAlias(alias);
			secLocation.setSecurityColumnNames(info);
			registerPrimitiveColumn(fromLocation, primitive, secLocation);
		}
		
		addSuperObjectColumns(fromLocation, meta, entry, alias);
	}
	
	/**
	 * With no super objects, owner and changedBy are read from this entry. Otherwise each super
	 * object's declared non-binary primitives are read through a join from meta to that super
	 * object, created or reused on first need, and owner and changedBy are checked only on the
	 * last super object in the list.
	 */
	private void addSuperObjectColumns(FromLocation fromLocation, IMetaObject meta, FromEntry entry, String alias) {
		List<? extends IMetaObject> superObjects = meta.getSuperObjects();
		int count = superObjects.size();
		if (count == 0) {
			if (meta.hasOwnerAttr()) {
				SelectorLocation column = entry.buildColumn("System.owner", false, false);
				column.setSecurityColumnNames(new SelectColumnInfo(meta.getMetaAssociationParent("System.owner")));
				column.setPrimitiveType(TypeHolder.referenceType);
				registerColumn(column);
			}
			if (meta.hasChangedByAttr()) {
				SelectorLocation column = entry.buildColumn("System.changedBy", false, false);
				column.setSecurityColumnNames(new SelectColumnInfo(meta.getMetaAssociationParent("System.changedBy")));
				column.setPrimitiveType(TypeHolder.referenceType);
				registerColumn(column);
			}
		} else {
			int index = 0;
			IRetrievalSchema schema = context.getRetrievalSchema();
			List<? extends IMetaObject> metaObjects = null;
			boolean useOnlyDeclaredMembers = false;
			if (schema != null) {
				metaObjects = schema.getMetaObjects();
				useOnlyDeclaredMembers = schema.useOnlyDeclaredMembers();
			}
			// The schema's meta-object list acts as a filter only when useOnlyDeclaredMembers is
			// set; in that mode a missing list adds no super columns at all.
			if (!useOnlyDeclaredMembers) {
				metaObjects = null;
			}
			if (useOnlyDeclaredMembers && metaObjects == null) {
				return;
			}
			String superAlias = null;
			for (IMetaObject superMeta : superObjects) {
				// The method returns at the first super object missing from the filter, so the
				// super objects after it are skipped as well.
				if (metaObjects != null && !metaObjects.contains(superMeta)) {
					return;
				}
				boolean setSuperAlias = false;
				for (IMetaPrimitive primitive : superMeta.getNonVirtualDeclaredMetaPrimitives()) {
					if (IMetaPrimitive.PrimitiveType.Binary.equals(primitive.getType())) {
						continue;
					}

					// The join is created lazily, so a super object with only binary primitives
					// gets no join unless its owner or changedBy columns need one.
					if (!setSuperAlias) {
						JoinClauseElement sei = context.getJoins().getOrCreateJoin(meta, superMeta, alias);
						superAlias = sei.getFromLocation().getUniqueName();
						setSuperAlias = true;
					}
					
					String columnName = nameGenerator.columnName(primitive);
					
					SecureSelectorLocation secLocation = new SecureSelectorLocation(superAlias + "." + columnName);
					secLocation.setFullName(primitive.getName());
					secLocation.setMetaPrimitive(primitive);
					SelectColumnInfo info = new SelectColumnInfo(primitive); 
					info.setFromAlias(superAlias);
					secLocation.setSecurityColumnNames(info);
					registerPrimitiveColumn(fromLocation, primitive, secLocation);
				}
				index++;
				if (index == count) {
					if (superMeta.hasOwnerAttr()) {
						if (!setSuperAlias) {
							JoinClauseElement sei = context.getJoins().getOrCreateJoin(meta, superMeta, alias);
							superAlias = sei.getFromLocation().getUniqueName();
							setSuperAlias = true;
						}
						// The column name is derived from the super object's name, while the
						// security info uses this object's own association and is tagged with this
						// meta object.
						String oName = nameGenerator.columnName(superMeta.getName(), "System.owner");
						SecureSelectorLocation ownerColumn = new SecureSelectorLocation(superAlias + "." + oName);
						SelectColumnInfo info = new SelectColumnInfo(meta.getMetaAssociationParent("System.owner"));
						info.setMetaobject(meta);
						ownerColumn.setSecurityColumnNames(info);
						ownerColumn.setFullName("System.owner");
						ownerColumn.setPrimitiveType(TypeHolder.referenceType);
						registerColumn(ownerColumn);
					}
					if (superMeta.hasChangedByAttr()) {
						if (!setSuperAlias) {
							JoinClauseElement sei = context.getJoins().getOrCreateJoin(meta, superMeta, alias);
							superAlias = sei.getFromLocation().getUniqueName();
							setSuperAlias = true;
						}
						String cName = nameGenerator.columnName(superMeta.getName(), "System.changedBy");
						SecureSelectorLocation changedByColumn = new SecureSelectorLocation(superAlias + "." + cName);
						SelectColumnInfo info = new SelectColumnInfo(meta.getMetaAssociationParent("System.changedBy"));
						info.setMetaobject(meta);
						changedByColumn.setSecurityColumnNames(info);
						changedByColumn.setFullName("System.changedBy");
						changedByColumn.setPrimitiveType(TypeHolder.referenceType);
						registerColumn(changedByColumn);
					}
				}
			}
		}
	}
	
	/**
	 * Both helpers pass columns into the context; the primitive variant also hands over the from
	 * location and the primitive the column belongs to.
	 */
	private void registerColumn(SelectColumn column) {
		context.addSelectColumn(column);
	}
	
	private void registerPrimitiveColumn(FromLocation from, IMetaPrimitive primitive, SecureSelectorLocation column) {
		context.addPrimitiveColumn(from, primitive, column);
	}
}
