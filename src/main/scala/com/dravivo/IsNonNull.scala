/*
 * Predicate that is true when the name-value pair itself is not null.
 */
package com.dravivo 

final class IsNonNull extends (((String, Any)) => Boolean) {

    def isNonNull(it: (String, Any)) = it != null

    def apply(it: (String, Any)) = isNonNull(it)

}
