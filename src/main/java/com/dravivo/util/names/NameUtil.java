package com.dravivo.util.names;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameUtil {
    /**
     * Separators are underscore, dollar, slash and dot; each one is kept in the output and
     * excluded from the length budget.
     */
    private static final Pattern SPLIT_PATTERN = Pattern.compile("[_$\\/.]");

    /**
     * Given a String {@code name} shortens it to {@code maxLength} by proportionally shortening each part between
     * the separators ({@code _ $ / .}), keeping the separators.
     * <br>
     * If {@code name.length() ≤ maxLength}, {@code name} is returned unchanged.
     * 
     * @param name
     *            the name string
     * @param maxLength
     *            maximal length of the resulting name
     * @return name shortened if needed.
     */
    public static String shortenName(String name, int maxLength) {
        String shortenedName;
        if (name.length() > maxLength) {
            shortenedName = shortenNameActual(name, maxLength);
        } else {
            shortenedName = name;
        }
        return shortenedName;
    }

    /**
     * See the description of shortenName for details.
     */
    private static String shortenNameActual(String name, int maxLength) {
        // keep track of which characters were found
        final char[] splitChars = getSplitChars(name);

        // keep track of the elements
        final String[] splitElements = SPLIT_PATTERN.split(name);

        // Characters left for the parts once every separator is kept, e.g. "ab_cdef" to 5 leaves 5
        // - 1 = 4; never below zero.
        int mainIdentifierMaxSize = Math.max(0, maxLength - splitChars.length);
        // Total length of all parts without separators, the base for each part's proportional
        // share.
        int originalSize = name.length() - splitChars.length;

        int totalSize = 0;

        ArrayList<NamePartItem> items = new ArrayList<NamePartItem>();

        for (int i = 0; i < splitElements.length; i++) {
            NamePartItem namePartItem = createNamePartItemWithBalancedShortenedLength(splitElements[i],
                    mainIdentifierMaxSize,
                    originalSize, i);
            items.add(namePartItem);
            // Sum of the floored shares; it can fall short of mainIdentifierMaxSize by up to one
            // per part.
            totalSize += namePartItem.shortenedLength;
        }

        // Hands out the characters lost to flooring so the result comes as close to maxLength as
        // the parts allow.
        shortenRestNameLength(items, mainIdentifierMaxSize, totalSize);

        return createShortenedName(items, splitChars);
    }

    /**
     * Collects the separators in order so they can be put back between the shortened parts.
     */
    private static char[] getSplitChars(String name) {
        StringBuilder splitCharsBuilder = new StringBuilder();
        Matcher m = SPLIT_PATTERN.matcher(name);
        while (m.find()) {
            splitCharsBuilder.append(m.group());
        }
        return splitCharsBuilder.toString().toCharArray();
    }

    /**
     * Create shortened name
     * 
     * @param items
     *            - @see NamePartItem items
     * @param splitChars
     *            - split chars
     * @return shortened name
     */
    private static String createShortenedName(ArrayList<NamePartItem> items, final char[] splitChars) {
        StringBuilder shrinkedNameBuilder = new StringBuilder();

        int splitCharsIndex = 0;
        for (NamePartItem item : items) {
            // shortenedLength never exceeds the part length, because the share is at most the
            // original length and the top-up stops at originalLength.
            shrinkedNameBuilder.append(item.originalNamePart.substring(0, item.shortenedLength));

            // Split drops trailing empty parts, so there can be fewer parts than separators plus
            // one; separators past the parts are then dropped.
            if (splitCharsIndex < splitChars.length) {
                shrinkedNameBuilder.append(splitChars[splitCharsIndex++]);
            }
        }

        return shrinkedNameBuilder.toString();
    }

    /**
     * Distributes the characters still available over the name parts.
     * 
     * @param items
     *            - @see NamePartItem items
     * @param mainIdentifierMaxSize
     *            - max size of the main identifier (result)
     * @param totalSize
     *            - summed shortened size of all identifiers
     */
    private static void shortenRestNameLength(ArrayList<NamePartItem> items, int mainIdentifierMaxSize,
            int totalSize) {
        // Nothing to add when the floored shares already fill the budget.
        if (totalSize < mainIdentifierMaxSize) {

            int restChars = mainIdentifierMaxSize - totalSize;
            /*
             * Try to add missing chars
             */
            Collections.sort(items, new NamePartItemComparator(SortType.EXACT_LENGTH));

            for (NamePartItem item : items) {
                // A part already at full length gets no extra character, and the loop moves on to
                // the next part.
                if (item.shortenedLength < item.originalLength) {
                    item.shortenedLength++;
                    if (--restChars == 0) {
                        break;
                    }
                }
            }
            // Restores the original part order, which createShortenedName relies on.
            Collections.sort(items, new NamePartItemComparator(SortType.INDEX));
        }

    }

    /**
     * Create (shortened) name item with balanced summary shortened length
     * 
     * @param value
     *            - name item
     * @param maxSize
     *            - max size of all balanced name parts
     * @param originalSize
     *            - original size
     * @param index
     *            - index of the name item, used to restore the original order of the names
     * @return name item @see NamePartItem
     */
    private static NamePartItem createNamePartItemWithBalancedShortenedLength(String value, int maxSize,
            int originalSize,
            int index) {
        int valueSize = value.length();
        // Proportional share, e.g. a 2-char part of 6 with budget 4 gets 2 / 6 * 4 = 1.33, floored
        // to 1.
        final float shortenedLength = (float) valueSize / originalSize * maxSize;

        NamePartItem item = new NamePartItem();
        item.index = index;
        item.originalNamePart = value;
        item.exactShortenedLength = shortenedLength;
        item.originalLength = valueSize;
        item.shortenedLength = (int) shortenedLength;

        return item;

    }
}
