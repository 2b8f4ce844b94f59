/*
 * Reply to Fetch: the cached object, or None when nothing matches.
 */
package com.dravivo

import com.dravivo.systemwideinterfaces.core.IDravivoObject

case class FetchResponse(obj: Option[IDravivoObject])
