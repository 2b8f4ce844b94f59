/*
 * Scala function applied to each member name chosen by ChangerImpl.validateObject. It looks up the
 * member under the held sudo context and passes it to ChangerImpl.validateMember, which records
 * failures in the shared DataValidationInfo.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

	public final class ValidateMemberConsumer extends AbstractFunction1 implements Serializable {
	  public static final long serialVersionUID = 0L;
    private final Changer changer;
    private final IContext sudoContext;
    private final DravivoObject mxObject;
    private final DataValidationInfo dvInfo;

    public final void apply(String memberName) {
      ChangerImpl.validateMember(this.changer, this.mxObject.getMember(this.sudoContext, memberName), this.sudoContext, this.mxObject, this.dvInfo);
    }

    /**
     * Untyped entry point used by Scala's foreach. It casts to String, so an element of another
     * type fails with ClassCastException, and it returns Unit.
     */
    @Override
    public final Object apply(Object memberName) {
      this.apply((String)memberName);
      return BoxedUnit.UNIT;
    }

    public ValidateMemberConsumer(Changer changer, IContext sudoContext, DravivoObject mxObject, DataValidationInfo dvInfo) {
      // Only the changer is null-checked; the other arguments are stored as given.
      if(changer == null) {
        throw new NullPointerException();
      } else {
        this.changer = changer;
        this.sudoContext = sudoContext;
        this.mxObject = mxObject;
        this.dvInfo = dvInfo;
      }
    }
	}
