/*
 * Turns a slash-separated location into path segments, re-splitting only its last segment at dots.
 * A last segment with two dot parts stays whole when the location contains a slash or names a meta
 * member. Three parts keep the first two joined, and more throws.
 */
package com.dravivo

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.core.component.ICore
import com.dravivo.systemwideinterfaces.SystemModuleConstants

class LocationPathResolver(core: ICore) extends AbstractPathSplitter {

  override def splitPath(location: String): Array[String] = {
    val parts    = location.split("/")
    val lastPart = parts.last
    // For "x/y.z" the slash makes the filter keep "y.z" whole, giving ["x", "y.z"].
    parts.init ++ splitLocation(lastPart, location)
  }

  /**
   * Only one leading "@" is dropped for the meta-association lookup; the owner and changed-by
   * constants are compared against the unstripped name.
   */
  final def isMetaMember(memberName: String): Boolean = {
    val withoutAt =
      if (memberName.startsWith("@"))
        memberName.tail
      else
        memberName
    (core.getMetaAssociation(withoutAt) != null) || (SystemModuleConstants.OWNER == memberName) || (SystemModuleConstants.CHANGED_BY == memberName)
  }

  // Decides which two-part names are kept whole instead of being split at the dot
  private def createMemberFilter(path: String): String => Boolean =
    if (path.contains('/'))
      _ => true
    else
      isMetaMember

  private def splitLocation(lastPart: String, location: String): Array[String] =
    lastPart.split("\\.").toList match {
      case attribute :: Nil                              => Array(attribute)
      case memberOrEntity :: attribute :: Nil            =>
        if (createMemberFilter(location)(lastPart)) Array(lastPart) else Array(memberOrEntity, attribute)
      // For "a.b.c" this yields ["a.b", "c"].
      case entity :: association :: referencedAttr :: Nil => Array(s"$entity.$association", referencedAttr)
      case _                                             =>
        throw new ConnectionBusRuntimeException(
          s"Last part of location path '$location' cannot contain more than 2 dots."
        )
    }
}
