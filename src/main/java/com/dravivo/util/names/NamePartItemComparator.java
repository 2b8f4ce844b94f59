/*
 * Orders name parts for shortening. INDEX sorts by original position, ascending. EXACT_LENGTH
 * sorts by unrounded target length, ascending, and puts the higher index first when lengths are
 * equal.
 */
package com.dravivo.util.names;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for @see NamePartItem instances
 * 
 * @see NamePartItem
 */
class NamePartItemComparator implements Comparator<NamePartItem>, Serializable {

    private static final long serialVersionUID = -5776827273622503227L;

    private SortType sortType;

    public NamePartItemComparator(SortType sortType) {
        this.sortType = sortType;
    }

    public int compare(NamePartItem x, NamePartItem y) {
        int result = 0;
        switch (this.sortType) {
            case INDEX:
                result = (x.index == y.index) ? 0 : ((x.index < y.index) ? -1 : 1);
                break;
            case EXACT_LENGTH:
                result = Float.compare(x.exactShortenedLength, y.exactShortenedLength);

                // Example: two parts with length 2.5 at indexes 0 and 3 sort as index 3, then
                // index 0.
                if (result == 0) {
                    result = (x.index == y.index) ? 0 : ((x.index < y.index) ? 1 : -1);
                }

                break;
        }
        return result;
    }

}
