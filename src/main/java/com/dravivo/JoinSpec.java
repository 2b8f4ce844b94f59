package com.dravivo;

/**
 * Equality and hashing look only at kind; two specs differing just in flag are equal.
 */
public class JoinSpec implements Cloneable {

    /**
     * Additional join flag, carried over when copying.
     */
    private boolean flag = false;

    /**
     * The kind of join. 
     */
    private JoinType kind = JoinType.INNER;

    /**
     * Instantiates a new inner join specification.
     */
    public JoinSpec() {
        this.kind = JoinType.INNER;
    }

    /**
     * Instantiates a new join specification.
     *
     * @param kind the type of join, see {@link JoinType}
     */
    public JoinSpec(JoinType kind) {
        this.kind = kind;
    }

    /**
     * Gets the join kind (eg. LEFT_OUTER, FULL_OUTER)
     *
     * @return the kind
     */
    public JoinType getKind() {
        return kind;
    }

    /**
     * Sets the join kind (eg. LEFT_OUTER, FULL_OUTER)
     *
     * @param kind the kind
     */
    public void setKind(JoinType kind) {
        this.kind = kind;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((kind == null) ? 0 : kind.hashCode());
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
        JoinSpec other = (JoinSpec) obj;
        // Enum constants are singletons, so reference comparison is exact here and also covers a
        // null kind.
        if (kind != other.kind)
            return false;
        return true;
    }

    /**
     * Canonical String representation. Return the SQL keywords for each 
     * of the possible join type. 
     */
    @Override
    public String toString() {
        String op;
        // Throws NullPointerException when kind is null, because switching on a null enum fails
        // before the default branch is reached.
        switch (getKind()) {
        case LEFT_OUTER:
            op = "LEFT OUTER JOIN";
            break;
        case RIGHT_OUTER:
            op = "RIGHT OUTER JOIN";
            break;
        case FULL_OUTER:
            op = "FULL OUTER JOIN";
            break;
        case INNER:
        // Any other kind also renders as an inner join, so a new JoinType constant with no case
        // here silently becomes INNER JOIN.
        default:
            op = "INNER JOIN";
        }
        return op;
    }

    /**
     * Shallow copy, everything is an index or immutable
     *
     * @return a copy of this JoinSpec
     */
    public JoinSpec copy() {
        // The copy shares no mutable state, because flag is a primitive and kind is an enum
        // constant.
        JoinSpec copy = new JoinSpec();
        copy.flag = flag;
        copy.kind = kind;
        return copy;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Indicates the type of join involved. You can use a variety of inner and
     * outer joins. The default is INNER join which will return rows for both
     * tables that satisfy the join condition.
     */
    public enum JoinType {
        /**
         * An INNER join, the default type of join.
         */
        INNER,

        /**
         * A LEFT OUTER join which means the condition will return all values
         * from the LEFT (first) table, as well as including the matching rows
         * from the RIGHT (second or right) table.
         */
        LEFT_OUTER,

        /**
         * A RIGHT OUTER join which means the condition will return all values
         * from the RIGHT (second) table, as well as including the matching rows
         * from the LEFT (or first) table.
         */
        RIGHT_OUTER,

        /**
         * A FULL OUTER join which means the condition will return all values
         * the FULL table (both left and right), as well as including the
         * matching rows from either table.
         */
        FULL_OUTER
    }

}
