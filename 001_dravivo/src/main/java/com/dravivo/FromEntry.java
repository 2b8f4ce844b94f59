package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

/** Entry of the from elements by name in the QueryContext. */
public class FromEntry
{
    private FromLocation fromLocation;
    private FromClauseElement element;
    private String tableName;
    private IMetaObject metaObject;
    private String effectiveAlias;

    private final AliasGenerator names;
    private boolean marked;
    private final ICore core;

    public FromEntry(ICore core, AliasGenerator names, FromLocation fromLocation)
    {
        this.core = core;
        this.names = names;
        this.element = fromLocation;
        this.fromLocation = fromLocation;
    }

    /**
     * A non-location element leaves fromLocation null; getMetaObject and the column methods then
     * throw NullPointerException.
     */
    public FromEntry(ICore core, AliasGenerator names, FromClauseElement element)
    {
        this.core = core;
        this.names = names;
        this.element = element;
    }

    public FromEntry(ICore core, AliasGenerator names, String tableExpr)
    {
        this(core, names, new FromLocation(tableExpr));
    }

    /** Returns the underlying element if it is a from location, otherwise null. */
    public final FromLocation getFromLocation()
    {
        if (fromLocation == null)
        {
            // Cached once found; a non-location element keeps returning null.
            if (element instanceof FromLocation)
            {
                fromLocation = ((FromLocation) element);
            }
        }
        return fromLocation;
    }

    /** Return the short name for the table represents by the from entry. */
    public String getTableName()
    {
        String table = this.tableName;

        if (table == null)
        {
            IMetaObject metaObject = getMetaObject();
            table = names.getTableName(metaObject);
            this.tableName = table;
        }

        return table;
    }

    /** Constructs and returns a column which represents the id column of the given table name.
     *
     * @return the constructed column.  */
    public SecureSelectorLocation getIdColumn()
    {
        return getIdColumnAt(true);
    }

    /** Builds an selector which represents the id column for the given entry.
     *
     * @param hidden if the column is marked hidden; otherwise it is marked secured.
     * @return the id column represented by this entry */
    public SecureSelectorLocation getIdColumnAt(boolean hidden)
    {
        // A non-hidden id column is always marked secured, and a hidden one never.
        boolean incomplete = hidden == false;
        return buildIdColumn(hidden, incomplete);
    }

    /** Builds an selector which represents the id column for the given entry with optional configuration parameters.
     *
     * @param hidden flag to mark the selected column as hidden.
     * @param insecured flag to mark the selected column as secured.
     * @return the generated id column instance.
     */
    public SecureSelectorLocation buildIdColumn(boolean hidden, boolean insecured)
    {
        SecureSelectorLocation sl = getColumn("id", true, hidden);
        if (insecured)
        {
            sl.setSecured(true);
        }

        sl.setPrimitiveType(TypeHolder.referenceType);
        // Id columns are readable by everyone regardless of member access rules.
        sl.setAccessToAll();

        return sl;
    }

    /** Return a new secure selector location/column which represents the sub-class detection column.
     * @return secure selector location for type column.
     */
    public SecureSelectorLocation getSubMetaObjectColumn()
    {
        String columnName = names.getSubMetaObjectColumnName();
        // The type column is neither hidden nor prefixed with the table name.
        return buildColumn("submetaobjectname", columnName, false, false);
    }

    /** Helper to build column names using the given prefix.
     *
     * @param prefix the member name of the column
     * @param full flag indicating if the full name should be generated.
     * @param hidden flag to mark the column as hidden.
     * @return the build secure selector/column
     */
    public SecureSelectorLocation getColumn(String prefix, boolean full, boolean hidden)
    {
        IMetaObject meta = getMetaObject();
        String alias = names.getColumnName(meta.getName(), prefix);
        return buildColumn(prefix, alias, full, hidden);
    }

    /** Returns an object column for given arguments.
     *
     * @param prefix the prefix to use within the full name of the column
     * @param alias the column name.
     * @param full flag indicating if the full name should be generated.
     * @param hidden flag to mark the column as hidden.
     * @return the build selector/column. */
    private SecureSelectorLocation buildColumn(String prefix, String alias, boolean full, boolean hidden)
    {
        String alias2 = getEffectiveAlias();
        String name2 = alias2 + "." + alias;
        SecureSelectorLocation sc = new SecureSelectorLocation(name2);

        StringBuilder fullNameBuilder = new StringBuilder();
        // Example: table "mod$order" with prefix "id" gives full name "mod$order.id", otherwise
        // just "id".
        if (full)
        {
            fullNameBuilder.append(getTableName());
            fullNameBuilder.append(".");
        }

        fullNameBuilder.append(prefix);
        sc.setFullName(fullNameBuilder.toString());
        sc.setHidden(hidden);

        IMetaObject meta = getMetaObject();
        // Table alias holds the meta object name, not the SQL alias used in the column name.
        sc.setTableAlias(meta.getName());

        return sc;
    }

    /** Return the meta object named by the last part of the from location. */
    public IMetaObject getMetaObject()
    {
        IMetaObject type = this.metaObject;
        if (type == null)
        {
            FromLocation fromLocation = getFromLocation();
            String metaName = fromLocation.getLastElement();
            try
            {
                type = MetaLookup.getMetaObject(core, metaName);
            }
            catch (CoreRuntimeException ex)
            {
                StringBuilder message = new StringBuilder();
                message.append(ex.getMessage());

                fromLocation = getFromLocation();
                int last = fromLocation.size() - 1;
                // Only a multi-part location gets the path appended, since the last part alone is
                // already in the message.
                if (last > 0)
                {
                    message.append(". The meta object is based on the last part of the following path: '");
                    boolean first = true;
                    for (String name : fromLocation)
                    {
                        if (first)
                        {
                            first = false;
                        }
                        else
                        {
                            message.append(" / ");
                        }

                        message.append(name);
                    }

                    message.append('\'');
                }

                throw new ConnectionBusRuntimeException(message.toString(), ex);
            }
            this.metaObject = type;
        }

        return type;
    }

    /** Return the alias of the from location if it is aliased, otherwise the table name.
     *
     * @return alias name of the entry.
     */
    public String getEffectiveAlias()
    {
        String resolved = this.effectiveAlias;
        if (resolved == null)
        {
            FromLocation from = getFromLocation();
            boolean aliased = isAliased(from);
            if (aliased)
            {
                resolved = from.getAlias();
            }
            else
            {
                resolved = getTableName();
            }

            this.effectiveAlias = resolved;
        }
        return resolved;
    }

    /** Returns the if the given location is aliased.
     *
     * @param from the from location to check for aliasing mode.
     * @return true if from is aliased. */
    public static boolean isAliased(Location from)
    {
        String last = from.getLastElement();
        String unique = from.getUniqueName();
        // A location counts as aliased when its unique name differs from its last path part.
        boolean aliased = (unique.equals(last) == false);

        return aliased;
    }

    public final FromClauseElement getElement()
    {
        return element;
    }

    public final void setElement(FromClauseElement element)
    {
        this.element = element;
    }

    public final boolean isMarked()
    {
        return marked;
    }

    public final void mark()
    {
        this.marked = true;
    }

}
