package com.dravivo.util.names;

/**
 * Type of sorting to use
 * 
 */
enum SortType {
    /**
     * Sort elements by their original position
     */
    INDEX,
    /**
     * Sort elements by their exact shortened length
     */
    EXACT_LENGTH
}
