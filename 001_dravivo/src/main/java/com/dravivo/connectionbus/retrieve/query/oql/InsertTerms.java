/*
 * Renders UpdateTerms in INSERT form: the locations in one parenthesised list, then the values in
 * a second.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class InsertTerms extends UpdateTerms {

	@Override
	public InsertTerms clone() {
    	// Hands a fresh InsertTerms to the parent's copy routine, so the clone keeps this subclass
    	// and its rendering.
    	return super.clone(new InsertTerms());
    }

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		// Both loops iterate the same terms in the same order, so the nth location pairs with the
		// nth value. Terms a=1 and b=2 give "(a, b) values (1, 2)", and no terms give an empty
		// string.
		if (this.size() > 0) {

			stringBuilder.append("(");

			boolean isFirst = true;
			for (UpdateTerm updateTerm : this) {
				if (!isFirst) {
					stringBuilder.append(", ");
				} else {
					isFirst = false;
				}
				stringBuilder.append(updateTerm.getLocation());
			}
			stringBuilder.append(") values (");
			isFirst = true;
			for (UpdateTerm updateTerm : this) {
				if (!isFirst) {
					stringBuilder.append(", ");
				} else {
					isFirst = false;
				}
				stringBuilder.append(updateTerm.getValue());
			}
			stringBuilder.append(")");
		}
		return stringBuilder.toString();
	}
}
