/*
 * Mutable record whose index and length fields CandidateComparator sorts by.
 */
package com.dravivo;

public class Candidate {

    public String text;
    public int index;
    public int offset;
    public int count;
    public float length;

}
