/*
 * Pairs a member name with a sort direction, and reports a null direction, whether from the
 * constructor or from setDirection, as ascending.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

public class SortExpressionImpl implements ISortExpression {
  private String memberName;
  private SortDirection direction;

  public SortExpressionImpl(String memberName, SortDirection direction) {
    this.memberName = memberName;
    this.direction = direction;
  }

  @Override
  public SortDirection getDirection() {
    // The null stays in the field, so setting null again later reads back as ASC rather than the
    // earlier direction.
    if (direction == null) {
      return SortDirection.ASC;
    }
    return direction;
  }

  @Override
  public String getMemberName() {
    return memberName;
  }

  @Override
  public void setDirection(SortDirection direction) {
    this.direction = direction;
  }

  @Override
  public void setMemberName(String memberName) {
    this.memberName = memberName;
  }

}
