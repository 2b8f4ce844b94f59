/*
 * Defines the state shared while one get request is turned into a SQL query expression: the
 * request and its retrieval schema, the name mapper, from and optional locations, select and
 * filter elements, joins and aliases. Builders such as ExistExpressionBuilder and InnerJoinMapper
 * read the name mapper, core and from locations from it. They write back through registerAlias and
 * addOptionalLocation, so one instance is passed through all of them for a single query.
 */
package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface AccessContext
{
    QueryContext getQueryContext();

    IContext getContext();

    IGetRequest getRequest();

    SqlNameMapper getNameMapper();

    QueryExpression getQuery();

    Map<String,PrimitiveBinding> getPrimitiveBindings();

    JoinResolver getJoinResolver();

    /**
     * Keyed by the first segment of a column path; ExistExpressionBuilder looks that segment up
     * here and falls back to getMainFrom when it is absent.
     */
    Map<String, CachedQuery> getFromLocations();

    AccessContext getParentMapping();

    NamedItem getMainFrom();

    void addFromLocation(String name, TableName path);

    void addOptionalLocation(String name, TableName table);

    IRetrievalSchema getRetrievalSchema();

    void addElement(Expression e);

    void addPrimitiveBinding(TableName table, IMetaPrimitive m, MappedColumn alias);

    void addFilterElement(Expression e);

    ExpressionList getElements();

    SelectListMapper getSelectListMapper();

    Expression getElementByName(String name);

    ConnectionBusMapping getConditionBuilder();

    AssociationReference getMemberReference(String name);

    SelectColumn getSelfAlias();

    SelectColumn resolveAttributeAlias(IMetaObject meta, String tableName);

    SelectColumn resolveAssociationAlias(IMetaObject meta, String tableName, IMetaAssociation assoc);

    void addJoin(Join jc);

    void removeFromLocation(String tableName);

    boolean isEntityResult();

    int nextAliasIndex();

    void registerAlias(SelectColumn path);

    Set<UUID> getAccessIds();

    CachedQuery getOptionalLocation(String location);

    ICore getCore();

    IMetaObject getMetaObject();

    /**
     * Whether the retrieval schema asks for aggregate rows.
     */
    boolean isAggregateRequested();
}
