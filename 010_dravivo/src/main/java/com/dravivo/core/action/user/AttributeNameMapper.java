/*
 * Scala function object that turns a member name into its attribute name through
 * Paths.getAttributeName, so it can be passed to Scala collection map calls.
 */
package com.dravivo.core.action.user;

import com.dravivo.util.paths.Paths;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

	public final class AttributeNameMapper extends AbstractFunction1<String, String> implements Serializable {
	  public static final long serialVersionUID = 0L;

	  @Override
	  public final String apply(String memberName) {
      return Paths.getAttributeName(memberName);
    }
	}
