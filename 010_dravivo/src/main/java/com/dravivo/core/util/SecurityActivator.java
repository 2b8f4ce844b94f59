/*
 * Splits policy text read from a Scala Source into one string per policy, using Scala collections
 * from Java. Comment lines are dropped. A line that starts a policy flushes the text gathered so
 * far and begins a new buffer. Other lines are trimmed and appended with no separator. Callers use
 * the single INSTANCE.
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

public final class SecurityActivator {

  public static SecurityActivator INSTANCE = new SecurityActivator();
  /**
   * Name of the system property for the policy file. This class only exposes the name through the
   * accessor below.
   */
  private final String SecurityPolicyFileSystemPropertyName = "com.dravivo.policy.file";

  private SecurityActivator() {
  }

  public String SecurityPolicyFileSystemPropertyName() {
    return SecurityPolicyFileSystemPropertyName;
  }

  public List<String> parseAndSplitPolicies(Source stream) {
    // comment lines start with '#'
    Iterator filteredSource = stream.getLines().filterNot(new AbstractFunction1<String, Object>() {
      public final Object apply(String line) {
        return BoxesRunTime.boxToBoolean(line.trim().startsWith("#"));
      }
    });
    // A mutable holder, so the anonymous fold function can carry the partial policy text from one
    // line to the next.
    final ObjectRef buffer = new ObjectRef("");
    List<String> policies = (List<String>) filteredSource
            .foldLeft(
                    Nil$.MODULE$,
                    new AbstractFunction2<List<String>, String, List<String>>() {
                      public final List<String> apply(List<String> policies, String line) {
                        List result;
                        // For the lines "allow {", " x", "}", "DENY {" the first policy becomes
                        // "allow {x}" and a new buffer starts with "DENY {". Non-blank text before
                        // the first start line becomes an entry of its own.
                        if (isStartOfNewPolicy(line)) {
                          result = addIfNotEmpty((String) buffer.elem, policies);
                          buffer.elem = line.trim();
                        } else {
                          buffer.elem = ((String) (new StringBuilder()).append((String) buffer.elem).append(line.trim()).toString());
                          result = policies;
                        }

                        return result;
                      }
                    });
    // Flushes the last policy, which no following start line would otherwise add.
    return addIfNotEmpty((String) buffer.elem, policies);
  }

  private boolean isStartOfNewPolicy(String line) {
    // The line is upper-cased and whitespace between a keyword and its brace is collapsed, so
    // "allow   {" counts. A match anywhere in the line counts, not only at its start.
    Regex allow = new StringOps(Predef$.MODULE$.augmentString("ALLOW\\s+\\{")).r();
    Regex deny = new StringOps(Predef$.MODULE$.augmentString("DENY\\s+\\{")).r();
    Regex accept = new StringOps(Predef$.MODULE$.augmentString("ACCEPT\\s+\\{")).r();
    String policyStartIndicator = "ALLOW{";
    String normalized = accept.replaceAllIn(deny.replaceAllIn(allow.replaceAllIn(line.toUpperCase(), policyStartIndicator), "DENY{"), "ACCEPT{");
    return normalized.contains(policyStartIndicator) || normalized.contains("DENY{") || normalized.contains("ACCEPT{");
  }

  private List addIfNotEmpty(String line, List policies) {
    // Appends at the end, which keeps policies in file order. Blank buffers are skipped.
    return line.trim().isEmpty() ? policies : (List) policies.$colon$plus(line, List$.MODULE$.canBuildFrom());
  }
}
