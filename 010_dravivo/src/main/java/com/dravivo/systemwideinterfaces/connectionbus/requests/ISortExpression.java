/*
 * Describes one sort key as a mutable pair of member name and direction.
 */
package com.dravivo.systemwideinterfaces.connectionbus.requests;

import java.util.Locale;

public interface ISortExpression {
  String getMemberName();
  
  void setMemberName(String memberName);
  
  SortDirection getDirection();
  
  void setDirection(SortDirection direction);
  
  public enum SortDirection {
    ASC, DESC;
    
    public static SortDirection parse(String value) {
      // Uppercases with the English locale and tests the prefix. "desc" and "Descending" give
      // DESC, while "asc", "" or any other text give ASC. A null value throws.
      if (value.toUpperCase(Locale.ENGLISH).startsWith("DESC"))
        return DESC; 
      return ASC;
    }
  }
}
