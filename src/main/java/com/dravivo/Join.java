package com.dravivo;

/**
 * Represents an individual join.
 */
public class Join implements Cloneable {

    /**
     * The table to join to.
     */
    private TableName from;

    /**
     * The join condition.
     */
    private CompoundCondition on;

    /**
     * The join type.
     */
    private JoinSpec joinType;

    /**
     * Instantiates a new join clause.
     * With unspecified from and on clauses.
     * @param joinType the join type
     */
    public Join(JoinSpec.JoinType joinType) {
        // A fresh JoinSpec is built per clause so that clauses never share a mutable spec; the
        // kind is set on it afterwards, which leaves the default INNER when joinType is null.
        JoinSpec jspec = new JoinSpec();
        jspec.setKind(joinType);
        setJoinType(jspec);
    }

    /**
     * Instantiates a new join clause.
     * @param joinType the join type
     * @param from the from clause
     * @param on the on clause
     */
    public Join(JoinSpec.JoinType joinType, TableName from, CompoundCondition on) {
        JoinSpec jspec = new JoinSpec();
        jspec.setKind(joinType);
        setJoinType(jspec);

        // from and on are stored as given, not copied, so later changes to either object show
        // through this clause.
        this.from = from;
        this.on = on;
    }

    /**
     * Gets the from table.
     *
     * @return the from table
     */
    public TableName getFrom() {
        return from;
    }

    /**
     * Sets the from table.
     * 
     * @param from the from table
     */
    public void setFrom(TableName from) {
        this.from = from;
    }

    /**
     * Gets the "on" clause.
     * 
     * @return the "on" clause
     */
    public CompoundCondition getOn() {
        return on;
    }

    /**
     * Sets the "on" clause.
     * 
     * @param on the "on" clause
     */
    public void setOn(CompoundCondition on) {
        this.on = on;
    }

    /**
     * Gets the join type object.
     * @return the join type specification
     */
    public JoinSpec getJoinType() {
        return joinType;
    }

    /**
     * Sets the join type.
     * @param joinType the specification of the join
     */
    public void setJoinType(JoinSpec joinType) {
        this.joinType = joinType;
    }

    /**
     * Sets the join kind.
     * (INNER, FULL_OUTER, ...)
     * If there is no join type object, create it. 
     * @param joinKind the join to use INNER, FULL_OUTER, ...
     */
    public void setJoinKind(JoinSpec.JoinType joinKind) {
        // A null spec can only come from setJoinType(null); the spec is rebuilt here instead of
        // failing.
        if (joinType == null) {
            joinType = new JoinSpec(joinKind);
        } else {
            joinType.setKind(joinKind);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((from == null) ? 0 : from.hashCode());
        result = prime * result + ((joinType == null) ? 0 : joinType.hashCode());
        result = prime * result + ((on == null) ? 0 : on.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Join other = (Join) obj;
        if (from == null) {
            if (other.from != null)
                return false;
        } else if (!from.equals(other.from))
            return false;
        if (joinType == null) {
            if (other.joinType != null)
                return false;
        } else if (!joinType.equals(other.joinType))
            return false;
        if (on == null) {
            if (other.on != null)
                return false;
        } else if (!on.equals(other.on))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        // Throws NullPointerException when the spec was set to null. The surrounding spaces let
        // the result be appended directly after the preceding table text.
        buf.append(" " + joinType.toString() + " ");

        TableName from = getFrom();
        // A join without a table cannot be rendered, so this fails hard. A missing on clause is
        // allowed and simply omits ON.
        if (from == null) {
            throw new RuntimeException("No from element specified for this join.");
        }
        buf.append(from.toString());

        CompoundCondition on = getOn();
        if (on != null) {
            buf.append(" ON ");
            buf.append(on.toString());
        }

        return buf.toString();
    }

    /**
     * Make a deep copy of a join clause, recursive
     * @return A full deep copy.
     */
    public Join copy() {
        // The spec is copied whole, so its flag is carried over with the kind.
        // Throws NullPointerException when joinType is null.
        Join copy = new Join(joinType.getKind());
        copy.joinType = joinType.copy();
        if (from != null) {
            copy.from = from.copyTable();
        }
        if (on != null) {
            copy.on = on.copy();
        }
        return copy;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy(), so clone is a deep copy and never throws
        // CloneNotSupportedException.
        return copy();
    }

}
