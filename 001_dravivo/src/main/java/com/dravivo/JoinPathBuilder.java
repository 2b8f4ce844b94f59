package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;

import java.util.ArrayList;
import java.util.List;

/** Construct join clauses for all path location elements. */
public class JoinPathBuilder
{
    private JoinOperator.JoinOperatorType joinType;
    private Location path;
    private QueryContext context;
    private List<JoinClauseElement> joins;
    private boolean built;

    /**
     * Construct an initialized instance of the builder using the given informations to create the
     * necessary join clauses.
     *
     * @param context context for the build up query
     * @param joinType the join type.
     * @param path the path containing join informations.
     * @param joins optional list of join clause elements (to append to)
     */
    public JoinPathBuilder(QueryContext context, JoinOperator.JoinOperatorType joinType, Location path,
            List<JoinClauseElement> joins)
    {
        this.context = context;
        this.joinType = joinType;
        this.path = path;
        this.joins = joins;
    }

    /**
     * Build the join clause statements.
     *
     * @return the join clause elements, possibly null.
     */
    public List<JoinClauseElement> buildJoins()
    {
        int total = path.size();
        int last = total - 1;

        // A valid path alternates object, association, object, so only odd lengths are processed;
        // otherwise nothing is added.
        if ((total % 2) == 1)
        {
            int i = 0;
            while (i != last)
            {
                String meta = path.get(i);
                // Each step jumps two parts: from object i through association i+1 to object i+2.
                i += 2;
                String id = path.get(i);

                // Example: "Order", "Order_Customer", "Customer" give the from name
                // "Order/Order_Customer/Customer".
                StringBuilder fromName = new StringBuilder();
                fromName.append(meta).append('/');
                fromName.append(path.get(i - 1));
                fromName.append('/').append(id);

                JoinClauseElement join = new JoinClauseElement(joinType);
                FromLocation from = new FromLocation(fromName.toString());
                join.setFromLocation(from);
                if (joins == null)
                {
                    // The list is created lazily, so an odd path of length one still returns the
                    // input list, possibly null.
                    joins = new ArrayList<>();
                }

                joins.add(join);

                // Registering each join lets later lookups by unique name find it.
                context.addFromLocation(from.getUniqueName(), from);
            }

            built = true;
        }
        else
        {
            built = false;
        }

        return joins;
    }

    /** Returns the status of the builder process.
     *
     * @return true if the path had an odd number of parts and was processed. */
    public boolean isBuilt()
    {
        return built;
    }
}
