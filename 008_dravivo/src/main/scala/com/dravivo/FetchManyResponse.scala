/*
 * Reply to FetchMany; fetchMany turns None into an empty list.
 */
package com.dravivo

import java.util

import com.dravivo.systemwideinterfaces.core.IDravivoObject

case class FetchManyResponse(objects: Option[util.List[IDravivoObject]])
