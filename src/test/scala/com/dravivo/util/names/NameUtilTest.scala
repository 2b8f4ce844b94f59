/*
 * Checks NameUtil.shortenName: a 25-character name cut to 14 keeps its one dollar sign, one
 * underscore and leading characters, and a name already at the limit comes back unchanged.
 */
package com.dravivo.util.names

import org.junit.Assert._
import org.junit.Test

class NameUtilTest {
  @Test def shortensEachPartAndKeepsTheSeparators(): Unit = {
    val shortened = NameUtil.shortenName("mymodule$customer_address", 14)
    assertEquals(14, shortened.length)
    assertEquals(1, shortened.count(_ == '$'))
    assertEquals(1, shortened.count(_ == '_'))
    assertTrue(shortened.startsWith("my"))
  }

  @Test def leavesShortNamesAlone(): Unit =
    assertEquals("system$user", NameUtil.shortenName("system$user", 11))
}
