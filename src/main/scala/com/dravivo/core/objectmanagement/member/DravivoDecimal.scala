/*
 * Marks object members whose values are Java BigDecimal instances.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.core.objectmanagement.DravivoObjectMember

trait DravivoDecimal extends DravivoObjectMember[java.math.BigDecimal]
