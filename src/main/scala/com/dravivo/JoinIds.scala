/*
 * Joins identifiers as comma-separated long ids: ids 1, 2 and 3 give "1,2,3", and an empty list
 * gives "".
 */
package com.dravivo 

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

final class JoinIds extends (List[IDravivoIdentifier] => String) {

    def joinIds(ids: List[IDravivoIdentifier]) = ids.map(_.toLong).mkString(",")

    def apply(ids: List[IDravivoIdentifier]) = joinIds(ids)

}
