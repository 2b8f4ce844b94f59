package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

/**
 * Interface for currency-consuming property of a business object instance.
 * 
 * In Dravivo models currency is usually defined in terms of another persistent attribute that
 * specifies currency of amount.
 */
@Deprecated
public interface DravivoCurrency extends IDravivoObjectMember<Double> {
}
