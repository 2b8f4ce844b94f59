/*
 * Supplies the failure message for the require check in ChangerImpl.changeMember, evaluated only
 * when no meta object is found.
 */
package com.dravivo.core.action.user;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

	public final class ChangeMemberRequireMessage extends AbstractFunction0<String> implements Serializable {
	  public static final long serialVersionUID = 0L;

	  @Override
	  public final String apply() {
      return "entity should not be null.";
    }
	}
