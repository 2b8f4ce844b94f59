/*
 * Splits policy text into one string per ALLOW, DENY or ACCEPT block, and exposes the name of the
 * system property that points to the policy file. After comment lines are dropped, a fold keeps
 * finished policies in its accumulator while the policy being built sits in a shared ObjectRef, so
 * the last one has to be flushed once the fold ends.
 */
package com.dravivo.core.util;

import scala.Predef$;
import scala.collection.Iterator;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.collection.immutable.Nil$;
import scala.collection.immutable.StringOps;
import scala.io.Source;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractFunction2;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.util.matching.Regex;

public final class SecurityActivator$ {
    public static SecurityActivator$ MODULE$ = new SecurityActivator$();

    // Name of the system property that points to the security policy file
    private final String SecurityPolicyFileSystemPropertyName = "com.dravivo.policy.file";

    private SecurityActivator$() { }

    public List<String> parseAndSplitPolicies(Source policyLines) {
        // A line counts as a comment only when its first non-blank character is '#'; a '#' later
        // in a line is kept.
        Iterator<String> nonCommentedPolicyLines = policyLines.getLines().filterNot(new AbstractFunction1<String, Object>() {
            @Override
            public Object apply(String line) {
                return BoxesRunTime.boxToBoolean(line.trim().startsWith("#"));
            }
        });

        final ObjectRef<String> policyStartingWithFor = ObjectRef.create("");

        List<String> policies = nonCommentedPolicyLines.foldLeft((List<String>) (List<?>) Nil$.MODULE$, new AbstractFunction2<List<String>, String, List<String>>() {
            @Override
            public List<String> apply(List<String> acc, String line) {
                List<String> tmp;
                // Example: lines "allow {", "  a;", "}", "DENY{b}" give "allow {a;}" then
                // "DENY{b}"; the first opener only flushes the empty starting value, which
                // addIfNotEmpty skips.
                if (isStartOfNewPolicy(line)) {
                    String currentPolicy = policyStartingWithFor.elem;
                    policyStartingWithFor.elem = line.trim();
                    tmp = addIfNotEmpty(currentPolicy, acc);
                } else {
                    // Continuation lines are trimmed and joined with no space, so "x" then "y"
                    // becomes "xy".
                    policyStartingWithFor.elem = policyStartingWithFor.elem + line.trim();
                    tmp = acc;
                }
                return tmp;
            }
        });
        // Without this flush the final block would never reach the list.
        return addIfNotEmpty(policyStartingWithFor.elem, policies);
    }

    /**
     * Case-insensitive: the line is upper-cased and whitespace between keyword and '{' is squeezed
     * out, so "deny   {" matches. The match may fall anywhere in the line, not only at its start.
     */
    private boolean isStartOfNewPolicy(String line) {
        Regex ALLOW = new StringOps(Predef$.MODULE$.augmentString("ALLOW\\s+\\{")).r();
        Regex DENY = new StringOps(Predef$.MODULE$.augmentString("DENY\\s+\\{")).r();
        Regex ACCEPT = new StringOps(Predef$.MODULE$.augmentString("ACCEPT\\s+\\{")).r();

        String cleanedLine = line.toUpperCase();
        cleanedLine = ALLOW.replaceAllIn(cleanedLine, "ALLOW{");
        cleanedLine = DENY.replaceAllIn(cleanedLine, "DENY{");
        cleanedLine = ACCEPT.replaceAllIn(cleanedLine, "ACCEPT{");
        return cleanedLine.contains("ALLOW{") ||
                cleanedLine.contains("DENY{") ||
                cleanedLine.contains("ACCEPT{");
    }

    /**
     * Appends at the end, keeping policies in file order; whitespace-only text is skipped.
     */
    private List<String> addIfNotEmpty(String policy, List<String> acc) {
        if (policy.trim().isEmpty()) {
            return acc;
        }
        return (List<String>) ((List) acc).$colon$plus(policy, List$.MODULE$.canBuildFrom());
    }

    public String SecurityPolicyFileSystemPropertyName() {
        return SecurityPolicyFileSystemPropertyName;
    }
}
