/*
 * Maps a member change to its member name, for use as a function.
 */
package com.dravivo 

final class AttributeName extends (MemberChange => String) {

    def attributeName(it: MemberChange) = it.memberName

    def apply(it: MemberChange) = attributeName(it)

}
