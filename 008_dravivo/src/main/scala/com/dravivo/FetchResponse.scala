/*
 * Reply to Fetch; fetch turns None into null for callers.
 */
package com.dravivo

import com.dravivo.systemwideinterfaces.core.IDravivoObject

case class FetchResponse(mxObject: Option[IDravivoObject])
