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

    /**
     * Same as {@link #renderSelect}.
     */
    public default SqlBuilder render(IContext context, QueryExpression query ) throws InvalidQueryException {
        return renderSelect(context, query);
    }

    /**
     * Same as {@link #renderUpdate}: the UPDATE as text and bound values, ready for a SqlCommand.
     */
    public default SqlBuilder createCommand(IContext context, UpdateQuery query ) {
        return renderUpdate(context, query);
    }

    /**
     * Same as {@link #renderInsert}, for an INSERT whose rows come from its source query.
     */
    public default SqlBuilder renderInsertSelect(IContext context, InsertStatement query ) throws InvalidQueryException {
        return renderInsert(context, query);
    }

    /**
     * Same as {@link #renderInsert}.
     */
    public default SqlBuilder renderUnion(IContext context, InsertStatement query ) throws InvalidQueryException {
        return renderInsert(context, query);
    }

    /**
     * Renders the UPDATE of the query, as {@link #renderUpdate(IContext, UpdateQuery)} does.
     */
    public default SqlBuilder renderInsert(IContext context, UpdateQuery query ) {
        return renderUpdate(context, query);
    }

    /**
     * Renders the DELETE of the statement, as {@link #renderDelete} does.
     */
    public default SqlBuilder renderUpdate(IContext context, DeleteStatement query ) throws InvalidQueryException {
        return renderDelete(context, query);
    }

    /**
     * Renders the DELETE of the statement, as {@link #renderDelete} does.
     */
    public default SqlBuilder renderSelect(IContext context, DeleteStatement query ) throws InvalidQueryException {
        return renderDelete(context, query);
    }
}
