/*
 * Reply to FetchMany: found objects in request order, with misses left out.
 */
package com.dravivo

import com.dravivo.systemwideinterfaces.core.IDravivoObject

case class FetchManyResponse(objects: Option[java.util.List[IDravivoObject]])
