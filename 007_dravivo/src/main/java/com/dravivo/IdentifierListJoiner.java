/*
 * Joins a Scala list of identifiers into one comma-separated string of their long values:
 * identifiers 12 and 40 give "12,40", and an empty list gives "".
 * MemberChangeHelper.mapIdentifiers maps it over an Option, so an absent list stays absent instead
 * of becoming a string.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import scala.Serializable;
import scala.collection.TraversableOnce;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

public final class IdentifierListJoiner extends AbstractFunction1<List<IDravivoIdentifier>, String> implements Serializable {
  public static final long serialVersionUID = 0L;
  public final String joinIdentifiers(List<IDravivoIdentifier> list) {
    final class IdentifierLongMapper extends AbstractFunction1<IDravivoIdentifier, Object> implements Serializable {
      public static final long serialVersionUID = 0L;
      public final long toLongValue(IDravivoIdentifier identifier) {
        return identifier.toLong();
      }

      @Override
      public final Object apply(IDravivoIdentifier identifier) {
        return BoxesRunTime.boxToLong(toLongValue(identifier));
      }
      
      public IdentifierLongMapper(IdentifierListJoiner joiner) {}
    }
    
    // Each identifier is boxed to a Long by IdentifierLongMapper first; mkString puts the
    // separator only between items, never before the first or after the last.
    return ((TraversableOnce) list.map(new IdentifierLongMapper(this), List$.MODULE$.canBuildFrom())).mkString(",");
  }

  @Override
  public final String apply(List<IDravivoIdentifier> list) {
    return joinIdentifiers(list);
  }
  
  public IdentifierListJoiner(ObjectCommitter committer) {}
}
