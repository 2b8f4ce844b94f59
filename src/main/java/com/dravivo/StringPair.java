/*
 * Mutable holder for two strings with getters and setters. The fields are package-private, so
 * classes in this package can also read and write them directly.
 */
package com.dravivo;

public class StringPair {

    String first;
    String second;

    public StringPair(String first, String second)
    {
        this.first = first;
        this.second = second;
    }

    public final String getFirst() {
        return first;
    }

    public final void setFirst(String first) {
        this.first = first;
    }

    public final String getSecond() {
        return second;
    }

    public final void setSecond(String second) {
        this.second = second;
    }
}
