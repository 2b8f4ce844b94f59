/*
 * Wraps one table location of a query and lazily resolves, then caches, its meta object, SQL table
 * name and alias, so repeated column building does not repeat the lookups. The meta object comes
 * from the path's object name, the table name from the name mapper for that meta object, and the
 * alias from the path when it is aliased or else from the table name. The column builders combine
 * these into MappedColumn instances whose expression is alias.column.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

public class CachedQuery
{
    private TableName path;
    private NamedItem location;
    private String cachedTableName;
    private IMetaObject metaObject;
    private String cachedAlias;

    private final SqlNameMapper nameMapper;
    private boolean resolved;
    private boolean optional;

    private final ICore core;

    public CachedQuery(ICore core, SqlNameMapper nameMapper, TableName path)
    {
        this.core = core;
        this.nameMapper = nameMapper;

        this.location = path;
        this.path = path;
    }

    /**
     * Leaves path null; getPath recovers it only when location is a TableName, otherwise getPath
     * returns null.
     */
    public CachedQuery(ICore core, SqlNameMapper nameMapper, NamedItem location)
    {
        this.core = core;
        this.nameMapper = nameMapper;

        this.location = location;
    }

    public CachedQuery(ICore core, SqlNameMapper nameMapper, String path)
    {
        this(core, nameMapper, new TableName(path));
    }

    public final TableName getPath()
    {
        if (path == null && location instanceof TableName)
        {
            path = (TableName)location;
        }

        return path;
    }

    public String getTableName()
    {
        String name = cachedTableName;

        // A null result from findTableName is not cached, so the lookup runs again on the next
        // call.
        if (name == null)
        {
            IMetaObject mo = getMetaObject();

            name = nameMapper.findTableName(mo);
            cachedTableName = name;
        }

        return name;
    }

    public MappedColumn getIdMember()
    {
        return getIdMemberFor(true);
    }

    /**
     * direct true gives a non-primary id column and direct false a primary one; both are marked
     * direct. For example, getIdMember() ends in buildIdMember(true, false).
     */
    public MappedColumn getIdMemberFor(boolean direct)
    {
        return buildIdMember(direct, ! direct);
    }

    public MappedColumn buildIdMember(boolean direct, boolean primary)
    {
        // The id column always gets a table-qualified label; direct only sets the identity flag.
        MappedColumn col = createMember("id", true, direct);

        if (primary)
        {
            col.setPrimary(true);
        }

        col.setDirect(true);
        col.validate();

        return col;
    }

    public MappedColumn getSubObjectNameMember()
    {
        return buildMember("submetaobjectname", nameMapper.getSubMetaObjectColumnName(), false, false);
    }

    public MappedColumn createMember(String name, boolean isImplicit, boolean isIdentity)
    {
        String columnName = nameMapper.getColumnName(getMetaObject().getName(), name);

        return buildMember(name, columnName, isImplicit, isIdentity);
    }

    private MappedColumn buildMember(String name, String columnName, boolean isImplicit, boolean isIdentity)
    {
        // Example: alias 'o' and column 'name_col' give the expression 'o.name_col'; with
        // isImplicit the label is tableName + '.' + name, otherwise just name.
        MappedColumn col = new MappedColumn(getAlias() + "." + columnName);

        StringBuilder cb = new StringBuilder();

        if (isImplicit)
        {
            cb.append(getTableName());
            cb.append(".");
        }

        cb.append(name);

        col.setLabel(cb.toString());
        col.setFlag(isIdentity);
        col.setOwnerName(getMetaObject().getName());
        
        return col;
    }

    public IMetaObject getMetaObject()
    {
        IMetaObject mo = metaObject;

        // Only a successful lookup is cached; a failing lookup is retried on the next call.
        if (mo == null)
        {
            TableName t = getPath();
            String targetName = t.getObjectName();

            try
            {
                mo = MetaLookup.findMetaObject(core, targetName);
            }
            catch (CoreRuntimeException e)
            {
                StringBuilder b = new StringBuilder();
                
                b.append(e.getMessage());

                // For multi-part paths the message lists every part joined by ' / ', so parts a
                // and b are shown as 'a / b'.
                if (t.getColumnCount() > 1)
                {
                    b.append(". The meta object is based on the last part of the following path: '");

                    boolean first = true;
                    
                    for (String str : t)
                    {
                        if (first)
                        {
                            first = false;
                        }
                        else
                        {
                            b.append(" / ");
                        }
                        
                        b.append(str);
                    }

                    b.append('\'');
                }

                throw new ConnectionBusRuntimeException(b.toString(), e);
            }

            metaObject = mo;
        }

        return mo;
    }

    public String getAlias()
    {
        String name = cachedAlias;

        if (name == null)
        {
            TableName tbl = getPath();

            // An aliased path keeps its alias; otherwise the mapped table name serves as the alias
            // in column expressions.
            if (isAliased(tbl))
            {
                name = tbl.getAlias();
            }
            else
            {
                name = getTableName();
            }

            cachedAlias = name;
        }

        return name;
    }

    public static boolean isAliased(ColumnSource tbl)
    {
        // A source counts as aliased when its name differs from its object name.
        String objectName = tbl.getObjectName();

        return ! tbl.getName().equals(objectName);
    }

    public final NamedItem getLocation()
    {
        return location;
    }

    public final void setLocation(NamedItem location)
    {
        this.location = location;
    }

    public final boolean isResolved()
    {
        return resolved;
    }

    /**
     * Only ever set to true; ExistExpressionBuilder marks a from location resolved when an exists
     * path starts from it.
     */
    public final void markResolved()
    {
        this.resolved = true;
    }

    /**
     * Optional locations come from joins of a path; they are never merged into the from list.
     */
    public final boolean isOptional()
    {
        return optional;
    }

    public final void setOptional(boolean optional)
    {
        this.optional = optional;
    }
}
