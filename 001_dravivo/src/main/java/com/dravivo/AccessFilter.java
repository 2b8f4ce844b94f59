/*
 * Holds a set of UUID sets together with a where-clause item; the constructor stores both as
 * passed, and the two getters return them as they are.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;

import java.util.Set;
import java.util.UUID;

public class AccessFilter
{
  private WhereClauseItem whereClause;
  private Set<Set<UUID>> idSets;

  public AccessFilter(Set<Set<UUID>> idSets, WhereClauseItem whereClause)
  {
    this.idSets = idSets;
    this.whereClause = whereClause;
  }

  public final WhereClauseItem getWhereClause()
  {
    return this.whereClause;
  }

  public final Set<Set<UUID>> getIdSets()
  {
    return this.idSets;
  }
}
