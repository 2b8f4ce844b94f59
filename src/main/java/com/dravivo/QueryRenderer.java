package com.dravivo;

import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.List;

/**
 * Generic interface to render SQL queries using parameters.
 */
public interface QueryRenderer {

    /**
     * Each render method returns SQL text; its bound values are held in the builder's parameter
     * list.
     */
    public SqlBuilder renderSelect(IContext context, QueryExpression query )throws InvalidQueryException;

    public SqlBuilder renderInsert(IContext context, InsertStatement query )throws InvalidQueryException;

    public SqlBuilder renderUpdate(IContext context, UpdateQuery query );

    public SqlBuilder renderDelete(IContext context, DeleteStatement query ) throws InvalidQueryException;

    /**
     * format commands into a list of strings.
     * Each returned string can be executed independently.
     */
    public List<String> formatStatements( List<SqlCommand> commands );

    /**
     * Renders a raw value of any type for tests and debugging purposes.
     */
    public String renderValue( Object value );
}
