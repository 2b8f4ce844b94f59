/*
 * Shortens names made of parts joined by _, $, / or . toward a target length, keeping every
 * separator and truncating each part in proportion to its length. shortenNameActual collects the
 * separators and splits the name, then gives each part a floored share of the remaining budget. It
 * then hands out the leftover characters one at a time and rejoins parts and separators in their
 * original order.
 */
package com.dravivo.util.names;

import com.dravivo.Candidate;
import com.dravivo.CandidateComparator;
import com.dravivo.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameUtil
{
    /**
     * The same pattern both splits the name and collects its separators, so parts and separators
     * stay aligned by position.
     */
    private static final Pattern SPLIT_PATTERN = Pattern.compile("[_$\\/.]");


    /**
     * Names no longer than maxLength are returned unchanged; a null name throws on length().
     */
    public static String shortenName(String name, int maxLength)
    {
        return name.length() > maxLength ? shortenNameActual(name, maxLength) : name;
    }
    
    /**
     * For example, com.example.Foo with maxLength 10 has two dots, leaving a budget of 8 for 13
     * letters. That gives floored shares 1, 4 and 1; the 2 leftover characters are then handed
     * out, and rejoining with both dots gives 10 characters.
     */
    private static String shortenNameActual(String name, int maxLength)
    {
        char[] splitChars = getSplitChars(name);
        String[] namePartItems = SPLIT_PATTERN.split(name);
        
        // Separators are kept, so only maxLength minus the separator count (never below zero) is
        // shared among the parts.
        int shortenNameLength = Math.max(0, maxLength - splitChars.length);
        int count = 0;
        // This counts only non-separator characters, which is the sum of all part lengths and the
        // denominator of each part's share.
        int length = name.length() - splitChars.length;
        
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        for (int i = 0 ; i < namePartItems.length; i++)
        {
            Candidate namePartItem = createNamePartItemWithBalancedShortenedLength(namePartItems[i], shortenNameLength, 
                    length, i);
            candidates.add(namePartItem);
            count += namePartItem.count;
        }
        shortenRestNameLength(candidates, shortenNameLength, count);
        
        return createShortenedName(candidates, splitChars);
    }


    private static char[] getSplitChars(String name)
    {
        StringBuilder splitCharBuilder = new StringBuilder();
        Matcher matcher = SPLIT_PATTERN.matcher(name);
        while (matcher.find())
        {
            splitCharBuilder.append(matcher.group());
        }
        return splitCharBuilder.toString().toCharArray();
    }

    private static String createShortenedName(ArrayList<Candidate> candidates, char[] splitChars)
    {
        StringBuilder b = new StringBuilder();
        int i = 0;
        for (Candidate candidate : candidates) 
        {
            // count never exceeds the part's length, because shares are below it and the top-up
            // stops at offset, so the substring stays in range.
            b.append( candidate.text.substring(0, candidate.count));
            // Part i is followed by separator i; the last part gets none unless split dropped
            // trailing empty parts.
            if (i < splitChars.length) 
            {
                b.append(splitChars[i++]);
            }
        }
        return b.toString();
    }

    private static void shortenRestNameLength(ArrayList<Candidate> candidates, int shortenNameLength, int count)
    {
        // Flooring loses less than one character per part, so balance is smaller than the part
        // count and one pass can place it.
        if (count < shortenNameLength) 
        {
            int balance = shortenNameLength - count;
            Collections.sort( candidates, new CandidateComparator(SortOrder.EXACT_LENGTH));
            for (Candidate candidate : candidates) 
            {
                // offset holds the part's full length, so no part is extended beyond its own text.
                if (candidate.count >= candidate.offset)
                {
                    continue;
                }
                candidate.count++;
                balance--;
                if (balance == 0) 
                {
                    break;
                }
            }
            // INDEX order must be restored because createShortenedName pairs parts with separators
            // by position.
            Collections.sort( candidates, new CandidateComparator(SortOrder.INDEX));
        }
    }

    private static Candidate createNamePartItemWithBalancedShortenedLength(String namePartItem, int length2, int length, 
            int index)
    {
        int itemLength = namePartItem.length();
        // This is the exact proportional share: for example, 7 letters of 13 with a budget of 8
        // gives 4.307. count keeps its floor 4, while length keeps the unrounded value.
        float shortenItemLength = (float)itemLength / length * length2;
        Candidate namePart = new Candidate();
        namePart.index = index;
        namePart.text = namePartItem;
        namePart.length = shortenItemLength;
        namePart.offset = itemLength;
        namePart.count = (int) shortenItemLength;
        
        return namePart;
    }

}
