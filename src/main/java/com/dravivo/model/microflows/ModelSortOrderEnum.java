/*
 * Sort directions, ascending or descending, each paired with a capitalised string that stringValue
 * returns unchanged.
 */
package com.dravivo.model.microflows;

public enum ModelSortOrderEnum {
    ASCENDING( "Ascending" ),
    DESCENDING( "Descending" );

    private String stringValue;

    private ModelSortOrderEnum( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
