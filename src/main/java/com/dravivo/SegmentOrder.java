/*
 * Sort orders that SegmentComparator applies to name segments.
 */
package com.dravivo;

enum SegmentOrder
{
    INDEX, EXACT_LENGTH;
}
