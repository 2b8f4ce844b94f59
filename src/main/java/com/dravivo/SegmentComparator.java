/*
 * Orders name segments either by position or by ideal length, for the code that abbreviates names.
 */
package com.dravivo;

import java.io.Serializable;
import java.util.Comparator;

class SegmentComparator implements Serializable, Comparator
{
    private static final long serialVersionUID = -5776827273622503227L;

    private SegmentOrder order;

    public SegmentComparator(SegmentOrder order)
    {
        this.order = order;
    }

    public int compareSegments(NameSegment seg1, NameSegment seg2)
    {
        int result;
        switch (this.order)
        {
        // Sorts by ascending idealLength, and ties put the higher index first, so segments at
        // indexes 0 and 3 with equal ideal length sort as 3, 0.
        case EXACT_LENGTH:
            result = Float.compare(seg1.idealLength, seg2.idealLength);
            if (result != 0)
                break;
            if (seg1.index < seg2.index)
                result = 1;
            else if (seg1.index == seg2.index)
                result = 0;
            else
                result = -1;

            break;

        // Sorts by ascending index, which restores the original left-to-right order.
        case INDEX:
        default:
            if (seg1.index < seg2.index)
                result = -1;
            else if (seg1.index == seg2.index)
                result = 0;
            else
                result = 1;

            break;
        }

        return result;
    }

    @Override
    public int compare(Object obj1, Object obj2)
    {
        // Both arguments must be NameSegment instances, or the cast throws ClassCastException.
        return compareSegments((NameSegment)obj1, (NameSegment)obj2);
    }
}
