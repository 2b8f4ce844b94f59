package com.dravivo.util.names;

/**
 * Represents an item that contains name part and shortened name info
 */
class NamePartItem {
    public String originalNamePart;
    public int index;
    /**
     * Whole number of characters kept from this part; may be raised by one when leftover
     * characters are handed out.
     */
    public int shortenedLength;
    public float exactShortenedLength;
    public int originalLength;
}
