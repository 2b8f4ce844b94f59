/*
 * Contract for list items: a copy, a name and a settable alias.
 */
package com.dravivo;

public interface NamedItem
{
  public abstract NamedItem copy();

  public abstract String getName();

  public abstract void setAlias(String alias);
}
