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

/**
 * Query state shared by the builders: name mapping, meta object locations, aliases, joins and the
 * current path.
 */
public interface AccessContext
{
    QueryContext getRootSchema();

    IContext getContext();

    IGetRequest getRequest();

    SqlNameMapper getCache();

    QueryExpression getExpression();

    Map<String,PrimitiveBinding> getAliases();

    JoinRegistry getState();

    /**
     * Keyed by location name; ExistExpressionBuilder looks the last path segment up here and marks
     * a match as resolved.
     */
    Map<String, CachedQuery> getMetaObjects();

    AccessContext getParent();

    NamedItem getLocation();

    void addNamedPath(String name, TableName path);

    void addPathByAlias(String name, TableName table);

    IRetrievalSchema getSchema();

    void addItem(Expression e);

    void addAttribute(TableName table, IMetaPrimitive m, AliasedPathExpression alias);

    void removeItem(Expression e);

    ExpressionList getItems();

    QueryMapper3 getOrdering();

    Expression getItem(String name);

    ConnectionBusMapping getJoinSource();

    AssociationReference getAssociation(String name);

    SelectColumn getCurrentPath();

    SelectColumn createPath(IMetaObject meta, String tableName);

    SelectColumn createAssociationPath(IMetaObject meta, String tableName, IMetaAssociation assoc);

    void addJoin(Join jc);

    void removeNamedPath(String tableName);

    boolean hasAssociations();

    int getDepth();

    /**
     * Set by every join that ExistExpressionBuilder builds, so it holds the comparison column of
     * the most recent one.
     */
    void setCurrentPath(SelectColumn path);

    Set<UUID> getUsedIds();

    CachedQuery getMetaObjectLocation(String location);

    ICore getCore();
}
