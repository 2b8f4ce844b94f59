/*
 * Orders Candidate objects in one of two ways: by ascending index, or by ascending length with
 * ties broken so that the higher index comes first. compare casts both arguments to Candidate, so
 * elements of any other type throw ClassCastException.
 */
package com.dravivo;

import java.io.Serializable;
import java.util.Comparator;

/***************************************************************************
 * Compares two candidates according to the selected sort order
 *****************************************************************************/

public class CandidateComparator implements Serializable, Comparator {

    private static final long serialVersionUID = -5776827273622503227L;

    private SortOrder sortOrder;

    public CandidateComparator(SortOrder sortOrder) {
        super();
        this.sortOrder = sortOrder;
    }

    public int compareCandidates(Candidate o1, Candidate o2) {
        int comparison = 0;

        switch (sortOrder) {
            case INDEX:
                comparison = o1.index < o2.index ? -1 : (o1.index == o2.index ? 0 : 1);
                break;
            case EXACT_LENGTH:
                comparison = Float.compare(o1.length, o2.length);
                // Example: both lengths 2.0, indexes 3 and 5. Since 3 < 5 the result is 1, so
                // index 5 sorts ahead.
                if (comparison == 0)
                    comparison = o1.index < o2.index ? 1 : (o1.index == o2.index ? 0 : -1);
                break;
        }
        return comparison;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareCandidates((Candidate) o1, (Candidate) o2);
    }

}
