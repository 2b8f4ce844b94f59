/*
 * Dot-separated name stored as its parts; parse splits on dots, toString joins them back, and
 * names compare part by part.
 */
package com.dravivo;

import org.apache.commons.lang3.ObjectUtils;

public class QualifiedName implements Comparable
{
    private String[] parts;

    public QualifiedName(String... parts)
    {
        this.parts = parts;
    }

    public static QualifiedName parse(String input)
    {
        // A null input gives null parts, which print as an empty string and sort before every name
        // with parts.
        if (input == null)
            return new QualifiedName((String[]) null);
        return new QualifiedName(input.split("\\."));
    }


    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        if (parts != null)
            for (int i = 0; i < parts.length; i++)
            {
                if (i > 0)
                    builder.append('.');
                builder.append(parts[i]);
            }
        return builder.toString();
    }


    public int compareWith(QualifiedName other)
    {
        return compareParts(parts, other != null
                ? other.parts
                : null);
    }

    private static int compareParts(String[] parts, String[] otherParts)
    {
        // ObjectUtils.equals on arrays compares references, so only the same array or two nulls
        // match here.
        if (ObjectUtils.equals(parts, otherParts))
            return 0;

        if (parts == null)
            return -1;

        if (otherParts == null)
            return 1;


        int i = 0;
        for (; i < parts.length; i++)
        {
            if (i >= otherParts.length)
                return 1;

            int comparison = parts[i].compareTo(otherParts[i]);
            if (comparison != 0)
                return comparison;
        }

        // A prefix sorts first: a.b comes before a.b.c.
        return i >= otherParts.length ? 0 : -1;
    }

    @Override
    public int compareTo(Object o)
    {
        return compareWith((QualifiedName)o);
    }

}
