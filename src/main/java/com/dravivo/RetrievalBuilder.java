/*
 * Builds the dependent queries that load the associations of a retrieved object alongside the base
 * query. buildRetrieval wraps the base query and, for a known meta object, adds association filter
 * queries and association sub queries. Associations named in the request's retrieval schema are
 * handled first with their nested schemas; then, unless the depth is below zero, the remaining
 * associations chosen by selectAssociations are added without a schema. Each sub query selects the
 * distinct child rows matching a key condition and is mapped through a fresh sub-query context
 * whose default schema carries the depth reduced by one.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dravivo.OrderItem.SortDirection;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class RetrievalBuilder
{
  /**
   * Splits qualified column names at dots to reach the last member name.
   */
  private static final Pattern DOT = Pattern.compile("\\.");

  private final AccessContext context;
  private final ICore core;

  public RetrievalBuilder(AccessContext context)
  {
    this.context = context;
    this.core = context.getCore();
  }

  /**
   * A null meta object yields a mapped query with no dependent queries.
   */
  public MappedQuery buildRetrieval(QueryExpression baseQuery,
                                    IMetaObject metaObject)
  {
    MappedQuery mappedQuery = new MappedQuery();

    mappedQuery.setQuery(baseQuery);

    if (metaObject != null)
    {
      List<MappedQuery> assocQueries = listAssociationRetrievals(metaObject);

      for (MappedQuery assocQuery : assocQueries)
        mappedQuery.addDependentQueries(assocQuery);
    }

    return mappedQuery;
  }

  private List<MappedQuery> listAssociationRetrievals(IMetaObject metaObject)
  {
    IRetrievalSchema retrievalSchema = context.getRetrievalSchema();

    // Without a schema the depth is 0, which still adds association filters but no association sub
    // queries.
    int depthToExpand = retrievalSchema != null ? retrievalSchema.getAssociationDepth() : 0;

    return collectAssociationRetrievals(metaObject, retrievalSchema, depthToExpand);
  }

  private List<MappedQuery> collectAssociationRetrievals(IMetaObject metaObject,
                                                         IRetrievalSchema retrievalSchema,
                                                         int depthToExpand)
  {
    List<MappedQuery> retrievals = Lists.newArrayList();

    Set<String> schemaAssociations = Sets.newHashSet();

    SqlNameMapper nameMapper = context.getNameMapper();

    if (retrievalSchema != null)
    {
      // Schema entries come first and their names are remembered so the general pass below skips
      // them; an unknown association name throws.
      for (IMetaAssociationSchema assocSchema : retrievalSchema.getMetaAssociationSchemas())
      {
        IMetaAssociation association =
            MetaLookup.findAssociation(metaObject, assocSchema.getMetaAssociationName());

        if (association == null)
          throw new ConnectionBusRuntimeException("The metaobject '" + metaObject.getName() +
                                                  "' doesn't have the association '" +
                                                  assocSchema.getMetaAssociationName() +
                                                  "' which is specified in the retrieval schema of this request.");

        addAssociationRetrieval(nameMapper, retrievals, association, metaObject, assocSchema.getRetrievalSchema(), depthToExpand);
        schemaAssociations.add(association.getName());
      }
    }

    // A depth of -1 or less limits retrieval to the associations named in the schema.
    if (depthToExpand > -1)
    {
      Collection<IMetaAssociation> associations = selectAssociations(metaObject, retrievalSchema);

      for (IMetaAssociation association : associations)
      {
        if (schemaAssociations.contains(association.getName()))
          continue;

        addAssociationRetrieval(nameMapper, retrievals, association, metaObject, null, depthToExpand);
      }
    }

    return retrievals;
  }

  private Collection<IMetaAssociation> selectAssociations(IMetaObject metaObject,
                                                          IRetrievalSchema retrievalSchema)
  {
    List<IMetaObject> objectTypes = null;

    boolean declaredMembers = false;

    if (retrievalSchema != null)
    {
      objectTypes = retrievalSchema.getMetaObjects();
      declaredMembers = retrievalSchema.useOnlyDeclaredMembers();
    }

    // Object types only count when only declared members are requested.
    if (!declaredMembers)
      objectTypes = null;

    boolean useAllTypeMembers =
        declaredMembers && objectTypes == null;

    Collection<IMetaAssociation> associations = Lists.newArrayList();

    // Declared-only with no object types takes just the object's own declared associations.
    if (useAllTypeMembers)
      associations = (Collection<IMetaAssociation>) metaObject.getDeclaredMetaAssociationsParent();
    else if (objectTypes != null)
    {
      associations.addAll(metaObject.getDeclaredMetaAssociationsParent());

      List<? extends IMetaObject> superTypes = metaObject.getSuperObjects();
      // Supertypes are taken in order while each is listed; e.g. supers B, C, D with B and D
      // listed adds B's associations and stops at C, so D is skipped.
      for (IMetaObject type : superTypes)
      {
        if (objectTypes.contains(type))
          associations.addAll(type.getDeclaredMetaAssociationsParent());
        else
          break;
      }
    }
    else
    {
      // By default all parent associations reported by the meta object are used.
      associations = (Collection<IMetaAssociation>) metaObject.getMetaAssociationsParent();
    }

    return associations;
  }

  private void addAssociationRetrieval(
      SqlNameMapper nameMapper,
      List<MappedQuery> retrievals,
      IMetaAssociation association,
      IMetaObject parentObject,
      IRetrievalSchema retrievalSchema,
      int depthToExpand)
  {
    String associationName = association.getName();

    MappedQuery associationFilter = null;

    AssociationEnd assocPath = new AssociationEnd(core, nameMapper, association, parentObject);

    IMetaObject childObject = resolveTargetObject(retrievalSchema, assocPath);

    final boolean systemAssociation = 
        associationName.equals("System.owner") ||
        associationName.equals("System.changedBy");

    // System owner and changedBy get no filter query but are always eligible for an association
    // sub query.
    if (!systemAssociation)
    {
      associationFilter = new AssociationFilter(context).build(assocPath, childObject, retrievalSchema);

      if (associationFilter != null)
        retrievals.add(associationFilter);
    }

    boolean addRetrieval = associationFilter != null || systemAssociation;

    // A sub query is built only with a schema or a positive depth, so depth 0 yields filters
    // alone.
    if (addRetrieval && (retrievalSchema != null || depthToExpand > 0))
    {
      MappedQuery assocQuery = buildAssociationRetrieval(childObject, association, systemAssociation, retrievalSchema, depthToExpand);

      if (assocQuery != null)
        retrievals.add(assocQuery);
    }
  }

  private IMetaObject resolveTargetObject(IRetrievalSchema retrievalSchema,
                                          AssociationEnd assocPath)
  {
    IMetaObject childObject;

    // A schema can name a different meta object to load; otherwise the association's target is
    // used.
    if (retrievalSchema == null)
      childObject = assocPath.getTargetObject();
    else
    {
      String objectName = retrievalSchema.getMetaObjectName();

      if (objectName == null)
        childObject = assocPath.getTargetObject();
      else
        childObject = MetaLookup.findMetaObject(core, objectName);
    }

    return childObject;
  }

  private MappedQuery buildAssociationRetrieval(IMetaObject childObject,
                                                      IMetaAssociation association,
                                                      boolean systemAssociation,
                                                      IRetrievalSchema retrievalSchema,
                                                      int depthToExpand)
  {
    QueryExpression assocQuery = new QueryExpression();

    assocQuery.setDistinct(true);

    assocQuery.setColumns(new ExpressionList(new SelectColumn("*")));

    assocQuery.setFrom(new SelectItemList(new TableName(childObject.getName())));

    CompoundCondition condition = new CompoundCondition();

    String associationMemberName;

    // System associations key on the child's ID; when isSubClassOf holds for parent and child and
    // the association isn't owned by both sides, the member name gets an @ prefix; otherwise the
    // plain name is used.
    if (systemAssociation)
      associationMemberName = "ID";
    else if (core.isSubClassOf(association.getParent(), association.getChild()) && association.getOwner() != IMetaAssociation.AssociationOwner.BOTH)
      associationMemberName = "@" + association.getName();
    else
      associationMemberName = association.getName();

    SelectColumn associationRef = new SelectColumn(childObject.getName() + '/' + associationMemberName);

    // The members are reset so this column is treated as a plain key reference by
    // createKeyCondition.
    associationRef.resetMembers();

    condition.add(assocQuery.createKeyCondition(associationRef));

    assocQuery.setWhere(condition);

    IRetrievalSchema compiledSchema;

    if (retrievalSchema != null)
    {
      compiledSchema = retrievalSchema;

      applySchema(assocQuery, retrievalSchema);
    }
    else
    {
      compiledSchema = new RetrievalSchemaImpl();
      // Implicit levels lower the depth by one, so depth 2 here gives the sub query's schema depth
      // 1.
      compiledSchema.setAssociationDepth(depthToExpand - 1);

      applySortFromContext(assocQuery, childObject);
    }

    QueryContext queryContext = new QueryContext(context.getContext(), context.getCore(), context.getNameMapper(), context.getRequest(), assocQuery);
    queryContext.setSchema(compiledSchema);
    // The sub query keeps the caller's security setting and is flagged as a sub query.
    queryContext.setSecurityDisabled(context.getQueryContext().securityDisabled);
    queryContext.setSubQuery(true);

    MappedQuery assocColQuery = QueryExpressionMapper.create(queryContext);

    // Only system associations record their association name on the mapped query.
    if (systemAssociation)
      assocColQuery.setAssociationName(association.getName());

    return assocColQuery;
  }
  
  private void applySchema(QueryExpression query, IRetrievalSchema retrievalSchema)
  {
    // Offset and limit come from the schema's offset and amount.
    query.setOffset(retrievalSchema.getOffset());
    query.setLimit(retrievalSchema.getAmount());
    
    List<? extends ISortExpression> sortExpressions = retrievalSchema.getSortExpressions();
    
    if (sortExpressions.size() > 0)
    {
      OrderBy orderBy = new OrderBy();
      
      query.setOrderBy(orderBy);
      
      for (ISortExpression sortExpression : sortExpressions)
      {
        SelectColumn column = new SelectColumn(sortExpression.getMemberName());
        
        OrderItem order = new OrderItem(column);
        // Any direction other than ASC maps to descending.
        order.setDirection(sortExpression.getDirection() == ISortExpression.SortDirection.ASC ? SortDirection.ASCENDING : SortDirection.DESCENDING);
        
        orderBy.addItem(order);
      }
    }    
  }

  /**
   * Copies the outer ORDER BY items whose last member name is a primitive of the child object,
   * keeping their directions; if none qualify the sub query keeps no ordering.
   */
  private void applySortFromContext(QueryExpression query, IMetaObject childObject)
  {
    OrderBy orderBy = context.getQuery().getOrderBy();
    
    if (orderBy != null && orderBy.size() > 0)
    {
      OrderBy assocOrderBy = null;
      
      for (OrderItem order : orderBy)
      {
        Expression selectExpr = order.getExpression();
        
        String memberName = null;
        
        if (selectExpr instanceof MappedColumn)
        {
          MappedColumn column = (MappedColumn)selectExpr;
          String[] parts = DOT.split(column.getFullName());
          // The last dot segment is the member, e.g. t.name gives name.
          memberName = parts[parts.length - 1];
        }
        else if (selectExpr instanceof SelectColumn)
        {
          SelectColumn column = (SelectColumn)selectExpr;
          
          // A one-part column is the member itself, a two-part column gives its second part, and
          // longer paths are skipped.
          if (column.getColumnCount() == 1)
            memberName = column.getFullName();
          else if (column.getColumnCount() == 2)
            memberName = column.getColumn(1);
        }
        
        if (memberName != null && childObject.getMetaPrimitive(memberName) != null)
        {
          if (assocOrderBy == null)
            assocOrderBy = new OrderBy();
          
          OrderItem assocOI = new OrderItem(new SelectColumn(memberName));
          assocOI.setDirection(order.getDirection());
          
          assocOrderBy.addItem(assocOI);
        }
      }
      
      if (assocOrderBy != null)
        query.setOrderBy(assocOrderBy);
    }
  }
}
