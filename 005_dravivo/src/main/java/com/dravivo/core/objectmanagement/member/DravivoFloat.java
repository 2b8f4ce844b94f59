package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

/**
 * Interface for floating-point property of a business object instance.
 * 
 */
@Deprecated
public interface DravivoFloat extends IDravivoObjectMember<Double> {
}
