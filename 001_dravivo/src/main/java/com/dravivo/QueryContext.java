package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.QueryParser;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Context used while building SQL queries. */
public interface QueryContext
{
    /** Setup parameters for the query. */
    public QueryOptions getSetup();

    /** Context in which to perform the query. */
    public IContext getContext();

    /** Original get request being processed. */
    public IGetRequest getRequest();

    /** Next alias name generator. */
    public NameGenerator getNames();

    /** Select query currently being built. */
    public SelectQuery getQuery();

    /** Map of the column locators by short name. */
    public Map<String, ColumnReference> getLocationsByName();

    /** Join registry used while building the parts of the query. */
    public JoinRegistry getJoins();

    /** Map of the from entries by name. */
    public Map<String, FromEntry> getFromsByName();

    /** Parent query context. */
    public QueryContext getParent();

    /** Current from clause element. */
    public FromClauseElement getCurrentFrom();

    /** Register a from location by name. */
    public void putFromLocation(String name, FromLocation location);

    /** Add a from location by name. */
    public void addFromLocation(String recordName, FromLocation fromLocation);

    /** The retrieval schema of the request. */
    public IRetrievalSchema getRetrievalSchema();

    /**
     * Adds the given column to the select clause.
     *
     * @param expr The expression to add.
     */
    public void addSelectColumn(SelectColumn expr);

    /**
     * Adds a primitive column to the select clause.
     *
     * @param loc the from location
     * @param attr the attribute to add
     * @param sel the selector location to add
     */
    public void addPrimitiveColumn(FromLocation loc, IMetaPrimitive attr, SecureSelectorLocation sel);

    /**
     * Replaces a select column by a new one.
     *
     * @param expr The expression to replace with.
     */
    public void replaceSelectColumn(SelectColumn expr);

    /** Returns the list of selected columns
     *
     * @return the select columns
     */
    public SelectColumns getSelectColumns();

    /**
     * Returns the limit information as a location resolver.
     */
    public LocationResolver getLimitInfo();

    /**
     * Column builder use to add columns to the select part of the query.
     *
     * @return the column builder instance
     */
    public ConnectionBusMapping getColumnBuilder();

    /**
     * Return the select column representing the given path.
     *
     * @param path the location of the column to find.
     * @return the found column
     */
    public SelectColumn findSelectColumn(String path);

    /** Find the column info representing column. */
    public SelectColumnInfo getColumnInfo(String path);

    /** The current location selector of the context. */
    public SelectorLocation getCurrentSelector();

    /**
     * Return a selector location for the given member.
     *
     * @param meta the meta object containing the member
     * @param memberName tha name of the member in the meta object
     * @return the location selector
     */
    public SelectorLocation getLocationFor(IMetaObject meta, String memberName);

    /**
     * Return the member location instance.
     *
     * @param metaObject the meta-object from which the member should be find.
     * @param name the name the member
     * @param ass the association to an external meta-table/object.
     * @return the member location
     */
    public SelectorLocation getMemberLocation(IMetaObject metaObject, String name, IMetaAssociation ass);


    /** Add a join element to the query. */
    public void addJoinElement(JoinClauseElement join);

    /** Mark the given from element name as referenced.
     *
     * @param name the name which should be marked.
     */
    public void markReferenced(String name);

    /**
     * True when the current context is reached through an outer join.
     */
    public boolean isOuterJoined();

    /**
     * Returns a dedicated index which could be uses as suffix for an alias name.
     *
     * @return next join index
     */
    public int getJoinIndex();

    /** Add a selector location to the query. */
    public void addSelector(SelectorLocation selector);

    /** Return the set of selected ids. */
    public Set<UUID> getSelectedIds();

    /** Retrieve the from entry for the given location.
     * @return the from entry
     * @param location the from location of the entry to find.
     */
    public FromEntry getFromCursor(String location);

    /** Current core running. */
    public ICore getCore();

    /** Parser instance of the query. */
    public QueryParser getParser();

}
