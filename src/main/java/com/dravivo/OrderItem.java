package com.dravivo;

/**
 * An item in the ORDER BY list.
 */
public class OrderItem implements Cloneable {

    /** the expression to sort on. */
    private Expression expression;

    /** the direction to sort the expression in. */
    private SortDirection direction = SortDirection.ASCENDING;

    /**
     * Instantiates a new order item.
     *
     * @param expression the expression to sort
     */
    public OrderItem(Expression expression) {
        this.expression = expression;
    }

    /**
     * Gets the sort direction (ascending, descending or unspecified).
     * 
     * @return the designated sort direction
     */
    public SortDirection getDirection() {
        return direction;
    }

    /**
     * Gets the expression that is sorted.
     * @return the expression
     */
    public Expression getExpression() {
        return expression;
    }

    /**
     * Sets the sort direction (ascending, descending or unspecified).
     * 
     * @param direction order, {@link SortDirection}
     */
    public void setDirection(SortDirection direction) {
        this.direction = direction;
    }

    /**
     * Sets the expression.
     *
     * @param expression the expression to sort
     */
    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((direction == null) ? 0 : direction.hashCode());
        result = prime * result + ((expression == null) ? 0 : expression.hashCode());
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
        OrderItem other = (OrderItem) obj;
        // direction is an enum, so reference comparison suffices here and also handles null.
        if (direction != other.direction)
            return false;
        if (expression == null) {
            if (other.expression != null)
                return false;
        } else if (!expression.equals(other.expression))
            return false;
        return true;
    }

    /**
     * Renders this order item in SQL speak.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String buf;
        // Throws NullPointerException when the expression is null.
        buf = getExpression().toString();
        // A null direction appends no keyword, leaving the database default order.
        if (getDirection() == SortDirection.ASCENDING) {
            buf += " ASC";
        } else if (getDirection() == SortDirection.DESCENDING) {
            buf += " DESC";
        }
        return buf;
    }

    /**
     * Deep copy.
     * @return a deep copy of this order item.
     */
    public OrderItem copy() {
        // The expression is deep copied through copy; this throws NullPointerException when the
        // expression is null. The direction enum can be shared.
        OrderItem copy = new OrderItem(expression.copy());
        copy.direction = direction;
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
     * Indicates a sorting direction in an SQL statement.
     */
    public enum SortDirection {
        /** Ascending order. */
        ASCENDING,

        /** Descending order. */
        DESCENDING
    }

}
