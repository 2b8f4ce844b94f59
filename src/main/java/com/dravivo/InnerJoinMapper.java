/*
 * Splits an object/association/object path into consecutive joins of one join type and registers
 * each joined triple as an optional location on the access context.
 */
package com.dravivo;

import java.util.ArrayList;
import java.util.List;

/**
 * Build an ordered set of joins, with a given type; resolves path of tables, with given column path.
 */
public class InnerJoinMapper
{
    private JoinSpec.JoinType joinType;
    private ColumnSource path;
    private AccessContext accessContext;
    private List<Join> joins;
    private boolean built;

    public InnerJoinMapper(AccessContext accessContext, JoinSpec.JoinType joinType, ColumnSource path, List<Join> joins)
    {
        this.accessContext = accessContext;
        this.joinType = joinType;
        this.path = path;
        this.joins = joins;
    }

    /**
     * Build separate joins from the given path.
     */
    public List<Join> buildJoins()
    {
        // Only odd lengths fit, since each triple shares its last object with the next. Example: 5
        // parts c0..c4 give z = 0 and 2, joins 'c0/c1/c2' and 'c2/c3/c4'; 1 part gives no joins
        // but still counts as built.
        int m = path.getColumnCount();
        int l = m - 1;

        if (m % 2 == 1)
        {
            for (int z = 0; z != l; z += 2)
            {
                String nameA = path.getColumn(z);
                String nameB = path.getColumn(z + 2);

                StringBuilder b = new StringBuilder();

                b.append(nameA);
                b.append('/');
                b.append(path.getColumn(z + 1));
                b.append('/');
                b.append(nameB);

                Join j = new Join(joinType);

                TableName tbl = new TableName(b.toString());

                j.setFrom(tbl);

                // The caller's list is extended in place; a new list is created only when none was
                // passed in.
                if (joins == null)
                {
                    joins = new ArrayList<>();
                }

                joins.add(j);

                accessContext.addOptionalLocation(tbl.getName(), tbl);
            }
            built = true;
        }
        else
        {
            // Even lengths add nothing and return the given list unchanged, which may be null.
            built = false;
        }

        return joins;
    }

    public boolean isBuilt()
    {
        return built;
    }
}
