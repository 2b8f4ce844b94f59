/*
 * Contract that turns four query inputs (XPath with a core, OQL text, an identifier list, an
 * auto-number primitive) into a SelectQuery.
 */
package com.dravivo.systemwideinterfaces.connectionbus

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.core.component.ICore
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

trait QueryParser {
    /**
     * Callers may pass only core and xpath; the defaults are no reserved names and no
     * constraint-query parsing.
     */
    def parseXPathQuery(core:ICore, xpath:String, reservedNames:Set[String] = Set[String](), parseQueryAsConstraintQuery:Boolean = false):SelectQuery
    def parseOQLQuery(oql:String):SelectQuery
    def parseIDListQuery(identifiers:List[IDravivoIdentifier]):SelectQuery
    def parseAutoNumberQuery(autoNumberPrimitive:IMetaPrimitive):SelectQuery
}
