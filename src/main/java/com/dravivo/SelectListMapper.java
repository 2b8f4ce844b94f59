/*
 * Translates the select-list expressions of a query into mapped columns and hands each one to the
 * access context, through addElement or addPrimitiveBinding. mapExpression dispatches on the
 * expression type. Its embedded flag decides whether a result is added as a select column itself,
 * or is only returned so that an enclosing composite, function, case or aggregate can store it.
 * Select columns are routed by their number of location parts. Wildcards expand according to the
 * request and the retrieval schema. A sub query is mapped recursively through a fresh QueryContext
 * and QueryExpressionMapper. The order of the add calls sets the order of the output columns.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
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
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Maps objects in {@link QueryExpression} to native objects. Takes the object model
 * abstraction as input, and translates the various member references into a native
 * implementation.
 */
public class SelectListMapper 
{
	/**
	 * Supplies the query, request, schema and FROM locations, and receives every column this
	 * mapper produces.
	 */
	private final AccessContext mapping;
    /**
     * Taken from the mapping once, at construction.
     */
    private final SqlNameMapper nameMapper;
	
	public SelectListMapper(AccessContext mapping)
	{
		this.mapping = mapping;
		this.nameMapper = mapping.getNameMapper();
	}
	
    /**
     * Each top-level column is mapped with embedded false, so each result is added in the order
     * that getColumns returns.
     */
    public void mapAll()
    {
    	QueryExpression query = mapping.getQuery();
    	for (Expression expr : query.getColumns())
    		mapExpression(expr, false);
    }
    
    /**
     * Accepts only bare "*" select columns and throws on anything else. Each accepted column
     * becomes a MappedColumn built from the column's name, with no metadata lookup.
     */
    public void mapSubQueryColumns()
    {
    	QueryExpression query = mapping.getQuery();
    	for (Expression expr : query.getColumns())
    	{
    		if (!(expr instanceof SelectColumn))
    			throw new ConnectionBusRuntimeException(
    				"Select columns with a sub query may only contains a * identifier.");
    		
    		SelectColumn column = (SelectColumn)expr;
    		if (!"*".equals(column.getIdentifier()))
    			throw new ConnectionBusRuntimeException(
    				"Select columns with a sub query may only contains a * identifier.");
    		
    		MappedColumn ref = new MappedColumn(column.getName());
    		addColumn(ref);
    	}
    }
    
    public void mapColumn(Expression column)
    {
    	mapExpression(column, false);
    }
    
    /**
     * With embedded false, the expression's own result is added as a column. With embedded true,
     * the caller stores the returned expression itself, so nested parts are never selected
     * separately. A null expression reaches the final else and is reported as "NULL".
     */
    private Expression mapExpression(Expression expr, boolean embedded)
    {
    	Expression result = null;
    	if (expr instanceof SelectColumn)
    		result = mapSelectColumn((SelectColumn)expr, embedded);
        else if (expr instanceof AggregateExpression)
            result = mapAggregate((AggregateExpression)expr, embedded);
        else if (expr instanceof Literal)
        {
        	result = resolveLiteral((Literal)expr);
            if (!embedded)
                addColumn(result);
        }
        else if (expr instanceof CompositeExpression)
            result = mapListExpression((CompositeExpression)expr, embedded);
        else if (expr instanceof FunctionExpression)
        	result = mapFunction((FunctionExpression)expr, embedded);
        else if (expr instanceof CaseExpression){
            result = mapCase((CaseExpression)expr, embedded);
        }
        else if (expr instanceof ConditionExpression) {
            result = mapReference((ConditionExpression)expr, embedded);
        }
        else if (expr instanceof SubQuery)
        {
        	// The sub query reuses the parent's parameters and request, is mapped as RAW
        	// without retrieve-all, and keeps the parent's sub query and security flags. An
        	// association depth of -1 is passed to the schema as is.
        	QueryExpression parentQuery = mapping.getQuery();
        	SubQuery sub = (SubQuery)expr;
        	RetrievalSchemaImpl schema = new RetrievalSchemaImpl();
        	schema.setAssociationDepth(-1);
        	
        	QueryExpression subQuery = sub.getQuery();
        	// Sharing the parent's parameters lets parameter references inside the sub query
        	// resolve to the parent's values.
        	subQuery.setParameters(parentQuery.getParameters());
        	
        	QueryContext context = new QueryContext(mapping.getContext(), mapping.getCore(), mapping.getNameMapper(), 
        			mapping.getRequest(), subQuery);
        	context.setSchema(schema);
        	context.setResultType(ResultType.RAW);
        	context.setMapping(mapping);
        	context.setRetrieveAll(false);
        	context.setSubQuery(mapping.getQueryContext().isSubQuery());
        	context.setSecurityDisabled(mapping.getQueryContext().securityDisabled);

        	// The mapped main query replaces the sub query's content in place, and the same
        	// SubQuery object is returned.
        	sub.setQuery(QueryExpressionMapper.create(context).getMainQuery());
        	result = sub;
        	if (!embedded)
        		addColumn(result);
        }
        else
        	throw new ConnectionBusRuntimeException("Instances of " + (expr == null ? "NULL" : expr.getClass()) + " ('" + expr + "') aren't supported yet in queries.");
    	
    	return result;
    }
    
    private Expression mapSelectColumn(SelectColumn column, boolean embedded)
    {
    	Expression result = null;
    	
    	// Reparsing comes before getColumnCount, so the part count reflects the reparsed location.
    	column.reparse(new LocationRef(mapping.getCore()));
    	// Location kinds: 0 unspecified, 1 plain identifier, 2 object attribute, higher is resolved through an outer join.
    	switch (column.getColumnCount())
		{
			case 0:
				throw new ConnectionBusRuntimeException("Select location has no specification.");
			case 1:
               result = mapLocationColumns(column, embedded);
				break;
			case 2:
                result = mapAttributeColumn(column, embedded);
				break;
			// Three or more parts, such as a path through associations, are resolved as a left
			// outer join.
			default:
                result = mapOuterJoin(column, embedded);
				break;
		}
    	
		return result;
    }
    
    /**
     * Handles the two-part form alias.member. The alias is looked up in this context and then in
     * its parents, and an unknown alias throws. For "*" the result stays null, because the columns
     * are added directly, so no operator is applied at the end.
     */
    private SelectColumn mapAttributeColumn(SelectColumn selectColumn, boolean embedded)
    {
    	MappedColumn result = null;
		String objectAlias = selectColumn.getObjectName();

    	CachedQuery mapping = findMetaObjectStub(objectAlias);
    	if (mapping == null)
    		throw new ConnectionBusRuntimeException(
    				"The attribute '" + selectColumn.getIdentifier() + "' refers to the meta object '" + 
    				objectAlias + "' which doesn't exist in this query.");

    	if (selectColumn.getColumn(1).equals("*"))
    	{
            mapping.markResolved();

    		IRetrievalSchema schema = this.mapping.getRetrievalSchema();
    		if (this.mapping.getRequest().mustRetrieveOnlyRights())
    		{
    			// In case we only need to retrieve down to the GUID level
    			// we will always only add the GUID column, never any of the other columns.
    			MappedColumn idColumn = mapping.getIdMember();
    			idColumn.clearModifiers();
    			addColumn(idColumn);
    		}
    		else if (schema == null || schema.getMetaPrimitiveNames().size() == 0)
    			mapAllPrimitives(mapping);
    		else
    		{
    			// Only the attributes named in the schema are mapped.
    			IMetaObject meta = mapping.getMetaObject();
    			
				// For an ENTITY result, the id column, and for a generalization also the
				// sub-object name column, come before the schema's attributes.
				if (ResultType.ENTITY.equals(this.mapping.getRequest().getResultType()))
				{
	    			MappedColumn idColumn = mapping.getIdMember();
	    			idColumn.clearModifiers();
	    			addColumn(idColumn);
	    			
	    			if (meta.getSubObjects().size() > 0)
			    	{
						MappedColumn sub = mapping.getSubObjectNameMember();
			    		sub.clearModifiers();
			    		sub.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
			    		
			    		addColumn(sub);
			    	}
				}
			    
    			// A name missing from the entity throws. A virtual attribute is logged and
    			// skipped, so the remaining names still map.
    			Collection<String> primitives = schema.getMetaPrimitiveNames();
    			ILogNode logger = this.mapping.getCore().getLogger("ConnectionBus_Mapping");
    			for (String columnName : primitives)
    			{
    				IMetaPrimitive primitive = meta.getMetaPrimitive(columnName);
    				if (primitive == null)
    					throw new ConnectionBusRuntimeException("Object '" + meta.getName() + "' doesn't contain column '" + columnName + "'");
    				if (primitive.isVirtual())
    				{
                        logger.error("Meta primitive '" + primitive.getParent().getName() + "'.'" + primitive.getName() + 
                                "' is a virtual attribute and cannot be used to retrieve column data from the database.");
                        // Only logged; the attribute is skipped.
                        continue;
    				}
    				TableName tableName = mapping.getPath();
    				// Registered through addPrimitiveBinding rather than addColumn.
    				MappedColumn column = mapPrimitiveColumn(tableName, meta, primitive, false);
    				addPrimitiveBinding(tableName, primitive, column);
    			}

    			// Associations in the schema other than System.owner and System.changedBy are
    			// skipped without an error.
    			if (schema.getMetaAssociationSchemas() != null)
    			{
    				for (IMetaAssociationSchema association : schema.getMetaAssociationSchemas())
    				{
	    				// Only the system associations are supported.
    					if (isSystemAttribute(association.getMetaAssociationName()))
	    				{
	    					IMetaAssociation metaAssociation = meta.getMetaAssociationParent(association.getMetaAssociationName());
	    					if (metaAssociation == null)
	    						throw new ConnectionBusRuntimeException("Object '" + meta.getName() + "' doesn't contain association '" + association.getMetaAssociationName() + "'");
	
	    					addColumn(mapAssociationColumn(mapping.getPath(), meta, metaAssociation, false));
	    				}
	    			}
    			}
    		}
    	}
    	else
    	{
    		String member = selectColumn.getColumn(1);
    		// The id member is matched case-insensitively. When the FROM target is this alias's
    		// own table the plain id column is used, otherwise buildIdMember(false, true).
    		if (member.equalsIgnoreCase("id"))
    		{
    			// The plain id member is used only when the main FROM item is a table equal to
    			// this alias's path. Every other FROM shape builds a new id member.
    			NamedItem resolve = this.mapping.getMainFrom();
    			if (resolve instanceof TableName)
    			{
    				if(resolve.equals(mapping.getPath())){
    					result = mapping.getIdMember();
    				}
    				else{
    					result = mapping.buildIdMember(false, true);
    				}
    			}
    			else
    			{
    				result = mapping.buildIdMember(false, true);
    			}
    			// The alias sets both the SQL alias and the label that the result is reported
    			// under.
    			if ( selectColumn.getAlias() != null ){
    				result.setAlias(selectColumn.getAlias());
    				result.setLabel(selectColumn.getAlias());
    			}
    			// An embedded id is registered as an alias (so a merged location re-points it); it is not selected.
    			if (embedded)
    				this.mapping.registerAlias(result);
    		}
    		else if (member.equalsIgnoreCase("submetaobjectname") && 
    				(mapping.getMetaObject().getSubObjects().size() > 0 || 
    				 mapping.getMetaObject().getSuperObject() != null))
	    	{ // the entity is a generalization or specialization
    	        mapping.markResolved();

    			IMetaObject meta = mapping.getMetaObject();

    			// Only a specialization, which has no sub objects, climbs to its top-most super
    			// object. For example, with C extends B extends A, a query on C builds the
    			// reference on A, while a generalization keeps its own meta object. The binding
    			// still uses this alias's own path and meta object.
    			if(meta.getSubObjects().size() == 0)
    				while (meta.getSuperObject() != null) 
    	    			meta = meta.getSuperObject();

    	    	result = mapAssociationColumnForSub(mapping.getPath(), mapping.getMetaObject(), new ColumnReference(meta, member), false);	
	    		result.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
	    		result.clearModifiers();

	    			if ( selectColumn.getAlias() != null ){
	        			result.setAlias(selectColumn.getAlias());
	    				result.setLabel(selectColumn.getAlias());
	    			}
	    	}
    	    else
    		{
	            mapping.markResolved();

	    		// Resolves the member as a primitive or an association; a name that matches
	    		// neither throws.
	    		result = mapNamedAttribute(mapping, member, selectColumn);
    		}
    		
    		// An embedded result is returned to the caller only; an embedded id was already
    		// registered as an alias above.
    		if (!embedded)
    			addColumn(result);
    	}
    	
    	// The operator is copied after mapping, so it sits on the mapped column rather than on the
    	// source select column.
    	if ( result != null && selectColumn.getOperator() != null )
    	{
    		result.setOperator(selectColumn.getOperator());
    	}
    	
    	return result;
    }
    
    /**
     * The comparison is exact and case-sensitive, unlike the id and submetaobjectname checks.
     */
    private boolean isSystemAttribute(String attr)
    {
    	return attr.equals("System.owner") || attr.equals("System.changedBy");
    }
    
    /**
     * Returns null when no context in the chain has the alias. The nearest context wins, so an
     * alias in a sub query hides a parent alias with the same name.
     */
    private CachedQuery findMetaObjectStub(String alias)
    {
        /*
         * Search the AccessContext for the specified alias.
         * if no alias is found, keep looking in the parent AccessContexts
         * until either a corresponding alias is found, or there are no more
         * parent AccessContexts.
         */
        
        CachedQuery result = null;
    	AccessContext context = mapping;
        // lookup alias
		result = context.getFromLocations().get(alias);
		if (result == null)
		{
	    	while(context.getParentMapping() != null){
	    		// lookup alias in parent context
	    		AccessContext parentContext = context.getParentMapping();
				result = parentContext.getFromLocations().get(alias);
	    		if(result != null){
	    			// found the corresponding alias
	    			break;
	    		}
	    		// no alias found, repeat with parent context
	    		context = parentContext;
	    	}
		}
        
    	return result;
    }
    /**
     * A primitive is preferred over an association with the same name. The column may be null, in
     * which case no alias or label is copied.
     */
    private MappedColumn mapNamedAttribute(CachedQuery mapping, String member, SelectColumn column)
    {
    	MappedColumn result;
    	IMetaObject meta = mapping.getMetaObject();
   		IMetaPrimitive meta_prim = meta.getMetaPrimitive(member);
   		IMetaAssociation meta_assoc = null;
   		if (meta_prim == null)
   		{
   			meta_assoc = meta.getMetaAssociationParent(member);
   			if (meta_assoc == null)
   				throw new ConnectionBusRuntimeException("Object '" + meta.getName() + "' doesn't contain column '" + member + "'");
   		}
   		
   		TableName tableName = mapping.getPath();
		if (meta_prim != null){
	    	result = mapPrimitiveColumn(tableName, meta, meta_prim, false);	
		}
    	else{
    		result = mapAssociationColumn(tableName, meta, meta_assoc, false);
		}
		
		// if the alias is set then set the alias
		if(column!=null){
			if ( column.getAlias() != null ){
				result.setAlias(column.getAlias());
				result.setLabel(column.getAlias());
			}
			// For a MappedColumn input the label becomes its reference, overriding any alias label
			// set just above.
			if(column instanceof MappedColumn){
				result.setLabel(((MappedColumn)column).getLabel());
			}
		}
		return result;
    }
    
    /**
     * Handles a one-part identifier that has no alias qualifier, searching it across all FROM
     * locations.
     */
    private SelectColumn mapLocationColumns(SelectColumn selectColumn, boolean embedded)
    {
    	MappedColumn result = null;
    	
		Map<String, CachedQuery> mappings = mapping.getFromLocations();
		
		String identifier = selectColumn.getIdentifier();
		if (identifier.equals("*"))
		{
    		IRetrievalSchema schema = mapping.getRetrievalSchema();
    		if (mapping.getRequest().mustRetrieveOnlyRights())
    		{
    			// In case we only need to retrieve down to the GUID level
    			// we will always only add the GUID column, never any of the other columns.
    			CachedQuery query = mappings.values().iterator().next();

				MappedColumn idColumn = query.getIdMember();
    			idColumn.clearModifiers();
    			addColumn(idColumn);
    		}
    		else if (schema == null || schema.getMetaPrimitiveNames().size() == 0)
			{
				// Every location is marked resolved and fully expanded, in the map's iteration
				// order.
				for (CachedQuery query : mappings.values())
				{
				    query.markResolved();
				    
					mapAllPrimitives(query);
				}
			}
			else
			{
    			// Only the attributes named in the schema are mapped.
				if (ResultType.ENTITY.equals(this.mapping.getRequest().getResultType()))
				{
					// Only the first location contributes the id and sub-object name columns,
					// while the named attributes below are searched across all locations.
					CachedQuery query = mappings.values().iterator().next();
	    			MappedColumn idColumn = query.getIdMember();
	    			idColumn.clearModifiers();
	    			addColumn(idColumn);
	    			
	    			IMetaObject meta = query.getMetaObject();
	    			if (meta.getSubObjects().size() > 0)
			    	{
	    				MappedColumn column = query.getSubObjectNameMember();
			    		column.clearModifiers();
			    		column.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
			    		
			    		addColumn(column);
			    	}
				}
			    
    			Collection<String> primitives = schema.getMetaPrimitiveNames();
    			// Each name is mapped non-embedded with no select column, so no alias is applied.
    			// A name that no location has throws.
    			for (String column : primitives)
    			{
    				mapNamedColumn(mappings, column, null, false);
    			}
    			
    			if (schema.getMetaAssociationSchemas() != null)
    			{
    				for (IMetaAssociationSchema association : schema.getMetaAssociationSchemas())
    				{
	    				// Only the system associations are supported.
	    				if (isSystemAttribute(association.getMetaAssociationName()))
    					{
	    					mapNamedColumn(mappings, association.getMetaAssociationName(), null, false);
	    				}
	    			}
    			}
			}

		}
		else
		{	
			// For "*" the result stays null and the operator step below is skipped.
			result = mapNamedColumn(mappings, identifier, selectColumn, embedded);	
		}
		
    	if ( result != null && selectColumn.getOperator() != null )
    		result.setOperator(selectColumn.getOperator());
		
		return result;
    }
    /**
     * Walks the locations in the map's iteration order and stops at the first one that has the
     * column. For example, if locations A and B both have Name, only A's column is bound. Every
     * branch that matches sets found and breaks. Only a location lacking both a primitive and an
     * association of that name is skipped.
     */
    private MappedColumn mapNamedColumn(Map<String, CachedQuery> mappings, String column, SelectColumn selectColumn, boolean embedded)
    {
    	MappedColumn result = null;
	    boolean found = false;
		for (CachedQuery query : mappings.values())
		{
			// Every location has an id, so "id" always binds to the first location. This branch
			// does not mark the location resolved.
			if (column.equalsIgnoreCase("id"))
			{
				result = query.getIdMember();
				if(selectColumn != null && selectColumn.getAlias() != null){
					result.setAlias(selectColumn.getAlias());
    				result.setLabel(selectColumn.getAlias());
				}
				if(!embedded)
					addColumn(result);
				else
					mapping.registerAlias(result);
			}
			else if (column.equalsIgnoreCase("submetaobjectname") && 
					 (query.getMetaObject().getSubObjects().size() > 0 || 
					  query.getMetaObject().getSuperObject() != null)) 
					  
	    	{ // the entity is a generalization or specialization
				query.markResolved();

	        	IMetaObject meta = query.getMetaObject();

    			if(meta.getSubObjects().size() == 0)
    				while (meta.getSuperObject() != null) 
    					meta = meta.getSuperObject();

    			result = mapAssociationColumnForSub(query.getPath(), query.getMetaObject(), new ColumnReference(meta, column), false);	
	    		result.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
	    		result.clearModifiers();

	    		if(selectColumn != null && selectColumn.getAlias() != null){
	    			result.setAlias(selectColumn.getAlias());
    				result.setLabel(selectColumn.getAlias());
	    		}
	    		if(!embedded)
					addColumn(result);
	    	}
    	    else
			{
				// lookup whether attribute exists for the found query
				IMetaObject meta = query.getMetaObject();
				IMetaPrimitive meta_prim = meta.getMetaPrimitive(column);
				
				IMetaAssociation meta_assoc = null;
				if (meta_prim == null)
				{
					meta_assoc = meta.getMetaAssociationParent(column);
					if(meta_assoc == null)
					{
						// This location lacks the column, so the search moves on to the next one.
						continue;
					}
				}
				
				// From now on we know that one of the queries does have at least one match for the given column, 
				// meaning we should not loop any more
				if( meta_prim != null && meta_prim.isVirtual()){
                    this.mapping.getCore().getLogger("ConnectionBus_Mapping").error("Meta primitive '" + meta_prim.getParent().getName() + "'.'" + meta_prim.getName() + 
                            "' is a virtual attribute and cannot be used to retrieve column data from the database.");
                    // Only logged; the loop stops without a mapped column.
                    found = true;
                    break;
				}

				query.markResolved();

				TableName tableName = query.getPath();
	    		if (meta_prim != null)
			    	result = mapPrimitiveColumn(tableName, meta, meta_prim, false);	
	        	else
	        		result = mapAssociationColumn(tableName, meta, meta_assoc, false);	
	        	
	        	if(selectColumn != null && selectColumn.getAlias() != null){
	        		result.setAlias(selectColumn.getAlias());
					result.setLabel(selectColumn.getAlias());
	    		}
	        	
	        	if(!embedded){
	    			if(meta_prim != null){
	    				// A primitive goes through addPrimitiveBinding, while an association is
	    				// added as a plain column.
	    				addPrimitiveBinding(tableName, meta_prim, result);
	    			}
	    			else{
	    				addColumn(result);
	    			}
	    		}
			}
			found = true;
			break;
		}
		if(!found)
		{
			// No table has the column, so an error listing the locations is thrown
			StringBuilder message = new StringBuilder();
			message.append("No attribute found with name '" + column + "'");
			StringBuilder sb = new StringBuilder();
			for(CachedQuery query : mappings.values())
			{
				
				ColumnSource tRef = query.getPath();
				sb.append(", ");
				sb.append(tRef.toString());
				
			}
			if(sb.length() > 0)
			{
				// Strips the leading ", ". For locations T1 and T2 the message becomes "No
				// attribute found with name 'x' in location(s) [T1, T2]." With no locations, only
				// the name and the period remain.
				sb.delete(0, 2);
				sb.insert(0, " in location(s) [");
				sb.append("]");
				message.append(sb);
			}
			message.append('.');
			throw new ConnectionBusRuntimeException(message.toString());
			
		}
		return result;
    }
    /**
     * The path is resolved as a left outer join. When that produces a table alias, the join is
     * registered with the join resolver of the binding's own access context if it has one, and
     * otherwise with this mapping's resolver.
     */
    private Expression mapOuterJoin(SelectColumn column, boolean embedded)
    {
    	PrimitiveBinding map = ExpressionResolver.resolvePath(mapping, column, JoinSpec.JoinType.LEFT_OUTER);
    	if (map.getTableAlias() != null)
    	{
            Join join = map.getJoin();
            // The join kind is set explicitly, whatever kind the returned join already held.
            join.setJoinKind(JoinSpec.JoinType.LEFT_OUTER);
    		((map.getAccessContext() != null) ? map.getAccessContext().getJoinResolver() : mapping.getJoinResolver()).register(map.getTableAlias(), join);
    	}

    	Expression ref = map.getExpression();
    	// The alias names the column, as for an attribute of the query's own entity.
    	if (column.getAlias() != null && ref instanceof MappedColumn) {
    		ref.setAlias(column.getAlias());
    		((MappedColumn)ref).setLabel(column.getAlias());
    	}
        if (!embedded)
            addColumn(ref);

        return ref;
    }

    /**
     * Resolves tokens in a string literal through the core. A Calendar becomes a DateLiteral, an
     * object becomes an ObjectIdLiteral of its id, and a string becomes a new StringLiteral, while
     * any other outcome keeps the original literal. String and date values are then wrapped as
     * ObjectValues. A parameter reference takes the parameter's value, or becomes NullLiteral when
     * no such parameter exists. The original alias and operator are always carried over.
     */
    private Expression resolveLiteral(Literal literal)
    {
    	Literal value = null;
    	if (literal instanceof StringLiteral)
    	{
			Object o = mapping.getCore().resolveTokens(mapping.getContext(), ((StringLiteral)literal).getValue());
			if (o instanceof Calendar)
			{
				Calendar cal = (Calendar)o;
				value = new DateLiteral(cal);
			}
			else if (o instanceof IDravivoObject)
			{
				IDravivoObject obj = (IDravivoObject)o;
				value = new ObjectIdLiteral(obj.getId());
			}
			else if (o instanceof String)
				value = new StringLiteral((String)o);
    	}
    	if (value == null)
    		value = literal;
    	
    	if (value instanceof StringLiteral)
    		value = ObjectValue.ofValue(((StringLiteral)value).getValue());
    	else if (value instanceof DateLiteral)
    	{
    		DateLiteral cal = (DateLiteral)value;
    		// Converted to java.sql.Timestamp from the Date's millisecond time, so the value binds
    		// as a timestamp.
    		Timestamp t = new Timestamp(cal.getDate().getTime());
    		value = ObjectValue.ofValue(t);
    	}
    	else if (value instanceof ObjectValue)
    	{
    		ObjectValue param = (ObjectValue)value;
    		if (param.getParameterName() != null)
    		{
    			QueryExpression query = mapping.getQuery();
    			ParameterValue val = query.findParameter(param.getParameterName());
    			if (val == null)
    				value = NullLiteral.getInstance();
    			else
    			{
	    			Object o = val.getValue();
	    			// A Date parameter value is converted to a Timestamp; any other value is set
	    			// unchanged.
	    			if (o instanceof Date)
	    				o = new Timestamp(((Date)o).getTime());
					param.setValue(o);
    			}
    		}
    	}
    	value.setAlias(literal.getAlias());
    	value.setOperator(literal.getOperator());

    	return value;
    }
    
    /**
     * Each element is mapped as embedded and replaced in place through ListIterator.set. The
     * composite is then added once, as a whole.
     */
    private CompositeExpression mapListExpression(CompositeExpression expr, boolean embedded)
    {
    	ListIterator<Expression> it = expr.getExpressions().listIterator();
    	while (it.hasNext())
    	{
    		Expression element = it.next();
    		element = mapExpression(element, true);
    		it.set(element);
    	}
    	
        if (!embedded)
            addColumn(expr);    	
    	
    	return expr;
    }
    
    private Expression mapFunction(FunctionExpression expr, boolean embedded)
    {
        // The first argument is cast to a ColumnSource, and the first FROM item to a TableName.
        // The FROM is then cleared from the query. The table and column go through the name mapper
        // to find the sequence name. Only the first argument is replaced, by a string literal of
        // that name, and the result type becomes Long.
        if("nextvalue".equals(expr.getFunctionName()))
        {
            // The column argument is replaced by the name of its sequence.
            ListIterator<Expression> it = expr.expressionIterator();
            ColumnSource columnArgument = (ColumnSource)it.next();
            
            QueryExpression query = this.mapping.getQuery();
            
            TableName table = (TableName)query.getFrom().getItems().get(0);
        	query.setFrom(null);
            
            String mappedTableName = this.nameMapper.getMappedTableName(table.getFullName());
            String column = this.nameMapper.getColumnName(table.getFullName(), columnArgument.getFullName());
            String seqName = nameMapper.findSequenceName(mappedTableName, column);

        	it.set(new StringLiteral(seqName));
        	expr.setResultType(IMetaPrimitive.PrimitiveType.Long);
        }
        else
        {
            // Every other function maps each argument as embedded and replaces it in place.
            ListIterator<Expression> it = expr.expressionIterator();
            while (it.hasNext())
            {
                Expression element = it.next();
                element = mapExpression(element, true);
                it.set(element);
            }
        }

        if (!embedded)
            addColumn(expr);
        
        return expr;
    }
    
    /**
     * The wildcard test looks at the last location part, so both count(*) and count(a.*) match. A
     * qualified form such as a.* collapses to a bare "*" identifier.
     */
    private Expression mapAggregate(AggregateExpression column, boolean embedded)
    {
        boolean wasAny = false;
        Expression expr = column.getExpression();
        if (expr instanceof SelectColumn)
        {
        	SelectColumn select = (SelectColumn)expr;
        	if ("*".equals(select.getLastColumn()))
        	{
        		// A wildcard argument is not mapped; all aliases are marked as used.
        		if (select.getColumnCount() > 1)
        			select.setIdentifier("*");
        		wasAny = true;
        		
        		select.clearModifiers();
        		// Counting rows reads no member, as for an XPath count (XPathParser.addSelectItem).
        		column.resetReferencedColumns();
        		
        		for (CachedQuery query : mapping.getFromLocations().values())
        			query.markResolved();
        	}
        }
    	if (!wasAny)
    	{
    		Expression mapped = this.mapExpression(expr, true);
    		// For every aggregate except MIN and MAX, a mapped column argument has its optional
    		// and flag settings cleared; MIN and MAX keep them.
    		if (mapped instanceof MappedColumn &&
    			!AggregateExpression.AggregateType.MIN.equals(column.getType()) &&
    			!AggregateExpression.AggregateType.MAX.equals(column.getType()))
    		{
    			MappedColumn ref = (MappedColumn)mapped;
    			ref.setOptional(false);
    			ref.setFlag(false);
    		}
    		
       		// The aggregate keeps the mapped argument in place of the original one.
       		column.setExpression(mapped);
    	}
               
        if (!embedded)
            addColumn(column);

        return column;
    }
    
	/**
	 * The operand, each WHEN and THEN, and the ELSE are each mapped as embedded and written back.
	 * Only the whole CASE is added as a column.
	 */
	private Expression mapCase(CaseExpression c, boolean embedded) {
		if(c.getOperand() != null){
			c.setOperand(mapExpression(c.getOperand(), true));
		}
		
		for(CaseExpression.WhenClause wc : c.getWhenClauses()){
			wc.setWhen(mapExpression(wc.getWhen(), true));
			wc.setThen(mapExpression(wc.getThen(), true));
		}
		
		if(c.getElseExpression() != null){
			c.setElseExpression(mapExpression(c.getElseExpression(), true));
		}
		
		if(!embedded){
			addColumn(c);
		}
		
		return c;
	}
    
    /**
     * The condition builder may return a different object, and that returned condition is what
     * gets added and returned.
     */
    private Expression mapReference(ConditionExpression condition, boolean embedded){
        condition = mapping.getConditionBuilder().mapCondition(condition, false);
        
        if (!embedded)
        	addColumn(condition);

        return condition;
    }
    
    /**
     * Creates a column reference for the specified primitive of the table.
     */
    private MappedColumn mapPrimitiveColumn(TableName object, IMetaObject current, IMetaPrimitive c, boolean embedded)
    {
		// The bound expression is cast to MappedColumn, so the binding for a primitive must
		// produce one. The label set here is the primitive name, which callers may later overwrite
		// with an alias.
		ColumnMapper map = new ColumnMapper(mapping, object, current);
		MappedColumn result = (MappedColumn)map.bind(mapping, new ColumnReference(c), embedded).getExpression();
		result.setMetaPrimitive(c);
		result.setLabel(c.getName());
    	
		return result;
    }

    private MappedColumn mapAssociationColumn(TableName object, IMetaObject current, IMetaAssociation c, boolean embedded)
    {
		ColumnMapper map = new ColumnMapper(mapping, object, current);
        MappedColumn result = (MappedColumn)map.bind(mapping, new ColumnReference(c), embedded).getExpression();
        // An association column is marked direct and gets no label here.
        result.setDirect(true);
        
		return result;
    }

	private MappedColumn mapAssociationColumnForSub(TableName object, IMetaObject current, ColumnReference c, boolean embedded)
    {
		ColumnMapper map = new ColumnMapper(mapping, object, current);
		// Neither direct nor a meta primitive is set here; callers set the String type and clear
		// the modifiers themselves.
		return (MappedColumn)map.bind(mapping, c, embedded).getExpression();
    }
    
    /**
     * Maps the id column, the sub object column and all non-binary declared attributes
     * of the entity, followed by those of its super objects.
     */
    private void mapAllPrimitives(CachedQuery mapping)
    {
    	TableName reference = mapping.getPath();
    	IMetaObject meta = mapping.getMetaObject();
        // The alias qualifies the entity's own columns. For example, alias t and mapped column
        // name become "t.name".
        String table = mapping.getAlias();

        // Always add an id column.
        MappedColumn column = mapping.getIdMember();
        column.clearModifiers();
    	
        addColumn(column);

    	if (meta.getSubObjects().size() > 0)
    	{ // the entity is a generalization
    		column = mapping.getSubObjectNameMember();
    		column.clearModifiers();
    		column.setPrimitiveType(IMetaPrimitive.PrimitiveType.String);
    		
    		addColumn(column);
    	}
        
        for (IMetaPrimitive prim : meta.getNonVirtualDeclaredMetaPrimitives())
        {
        	// Binary attributes are skipped.
        	if (prim.getType().equals(IMetaPrimitive.PrimitiveType.Binary))
        		continue;

            String columnName = this.nameMapper.getColumnName(prim);
            
            column = new MappedColumn(table + "." + columnName);
            column.setLabel(prim.getName());
            column.setMetaPrimitive(prim);
            
            AssociationReference memberReference = new AssociationReference(prim);
            memberReference.setQualifier(table);
            column.setMembers(new AssociationReference[] { memberReference });
            
            addPrimitiveBinding(reference, prim, column);
        }
        
        // Super-object columns follow the entity's own columns. When there is no super object,
        // this call adds the system owner and changedBy columns instead.
        this.mapSuperObjectColumns(reference, meta, mapping, table);
    }
    /**
     * With no super objects, the base entity's own system associations are added as direct
     * columns. Otherwise each super object is visited in getSuperObjects order, and its columns
     * are qualified by the table name that the join resolver returns for it. The join is resolved
     * only when that super object has at least one non-binary primitive or system attribute to
     * map.
     */
    private void mapSuperObjectColumns(TableName reference, IMetaObject base, CachedQuery mapping, String baseTable)
    {
        List<? extends IMetaObject> superObjects = base.getSuperObjects();
        int size = superObjects.size();
        
        if (size == 0)
        {
        	if(base.hasOwnerAttr()){
        		MappedColumn column = mapping.createMember("System.owner", false, false);
        		
        		AssociationReference ref = new AssociationReference(base.getMetaAssociationParent("System.owner"));
        		column.setMembers(new AssociationReference[] { ref });
                column.setDirect(true);
        		
                this.addColumn(column);
        	}
        	if(base.hasChangedByAttr()){
        		MappedColumn column = mapping.createMember("System.changedBy", false, false);
        		
        		AssociationReference ref = new AssociationReference(base.getMetaAssociationParent("System.changedBy"));
        		column.setMembers(new AssociationReference[] { ref });
                column.setDirect(true);
                
                this.addColumn(column);
        	}
        	return;
        }
        else
        {
        	int index = 0;
        	IRetrievalSchema schema = this.mapping.getRetrievalSchema();
			List<?> metaObjects = null;
        	boolean all = false;
        	if (schema != null)
        	{
        		metaObjects = schema.getMetaObjects();
        		all = schema.useOnlyDeclaredMembers();
        	}
        	// If useOnlyDeclaredMembers is false, the schema's object list is ignored and every
        	// super object is visited. If it is true but the list is null, no super-object columns
        	// are added at all, including the system ones. Otherwise the loop stops at the first
        	// super object missing from the list, so later ones are skipped even when listed.
        	if (!all)
        		metaObjects = null;
        	if (all && metaObjects == null)
        		return;
        			
            for (IMetaObject meta : superObjects)
            {
            	if (metaObjects != null && !metaObjects.contains(meta))
            		break;
            	
            	boolean found = false;
            	String table = null;
            	
                for (IMetaPrimitive prim : meta.getNonVirtualDeclaredMetaPrimitives())
                {
                	// Binary attributes are skipped.
                	if (IMetaPrimitive.PrimitiveType.Binary.equals(prim.getType()))
                		continue;
                	
                	if (!found)
                	{
                    	found = true;

                    	table = this.mapping.getJoinResolver().resolve(base, meta, baseTable).getFrom().getName();
                    }
                	
                    String columnName = this.nameMapper.getColumnName(prim);
                    
                    MappedColumn column = new MappedColumn(table + "." + columnName);
                    column.setLabel(prim.getName());
                    column.setMetaPrimitive(prim);

                    AssociationReference memberReference = new AssociationReference(prim);
                    memberReference.setQualifier(table);
                    column.setMembers(new AssociationReference[] { memberReference });
                    
					addPrimitiveBinding(reference, prim, column);
                }
                index++;
                
                // System attributes on the base object from the top most level.
                if (index == size)
                {
                    if (meta.hasOwnerAttr()){
                    	if (!found)
                    	{
                        	found = true;

                        	table = this.mapping.getJoinResolver().resolve(base, meta, baseTable).getFrom().getName();
                        }
                        // The column name is looked up by the top super object's name, because the
                        // attribute lives in that table.
                        String columnName = this.nameMapper.getColumnName(meta.getName(), "System.owner");
                    	
                    	MappedColumn column = new MappedColumn(table + "." + columnName);
                    	
                    	AssociationReference memberReference = new AssociationReference(base.getMetaAssociationParent("System.owner"));
                    	// The reference points at the queried base entity, even though the column
                    	// is read from the super object's table.
                    	memberReference.setObject(base);
   		        		column.setMembers(new AssociationReference[] { memberReference });
                    	column.setLabel("System.owner");
                        column.setDirect(true);
                    	addColumn(column);
                    }
                    if (meta.hasChangedByAttr()){
                    	if (!found)
                    	{
                    		found = true;

                			table = this.mapping.getJoinResolver().resolve(base, meta, baseTable).getFrom().getName();
                		}
                        String columnName = this.nameMapper.getColumnName(meta.getName(), "System.changedBy");
	        		
                    	MappedColumn column = new MappedColumn(table + "." + columnName);
	        		
                    	AssociationReference memberReference = new AssociationReference(base.getMetaAssociationParent("System.changedBy"));
                    	memberReference.setObject(base);
                    	column.setMembers(new AssociationReference[] { memberReference });
	                	column.setLabel("System.changedBy");
                        column.setDirect(true);
                        addColumn(column);

                    }
                }
            }
        }
    }

	private void addColumn(Expression expr) 
	{
		// Appends to the access context, so the call order here is the order of the output
		// columns.
		this.mapping.addElement(expr);
	}
	
	private void addPrimitiveBinding(TableName reference, IMetaPrimitive primitive, MappedColumn column)
	{
		// Passes the column to the access context keyed by table path and primitive, rather than
		// through addElement.
		this.mapping.addPrimitiveBinding(reference, primitive, column);
	}
}
