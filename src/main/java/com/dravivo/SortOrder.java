package com.dravivo;

/****************************************************
 * Enumeration to define desired sort order
 *****************************************************/

public enum SortOrder {
    /**
     * The values a CandidateComparator can sort by.
     */
    INDEX, EXACT_LENGTH;
}
