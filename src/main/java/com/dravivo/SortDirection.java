/*
 * Sort order of one column within an index, ascending or descending.
 */
package com.dravivo;

public enum SortDirection {
    ASC,
    DESC
}
