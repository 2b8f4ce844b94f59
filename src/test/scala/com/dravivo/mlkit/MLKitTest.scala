package com.dravivo.mlkit

import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.Test

/** MLKit, the public utility a Java action uses to pass model tensors as streams and Base64 text. */
class MLKitTest {
  @Test def arraysTravelAsBigEndianStreamsAndBase64InTheirOrder(): Unit = {
    assertArrayEquals(Array[Byte](0, 0, 0, 1, 0, 0, 1, 0), IOUtils.toByteArray(MLKit.toInputStream(Array(1, 256))))

    // A 2x3 matrix, through Base64 text, into a 3x2 target: the values keep their row-by-row order.
    val text = MLKit.toBase64(MLKit.toInputStream(Array(Array(1.5f, 2f, 3f), Array(4f, 5f, -6.25f))))
    val target = Array.ofDim[Float](3, 2)
    MLKit.toArray(MLKit.fromBase64(text), target)
    assertEquals(Seq(Seq(1.5f, 2f), Seq(3f, 4f), Seq(5f, -6.25f)), target.map(_.toSeq).toSeq)
  }

  @Test def refusesMoreValuesThanTheTargetHoldsAndTextThatIsNoBase64(): Unit = {
    try { MLKit.toArray(MLKit.toInputStream(Array(1L, 2L, 3L)), Array.ofDim[Long](2)); fail() }
    catch { case e: IllegalArgumentException => assertEquals("Total input values: 3, provided array capacity: 2", e.getMessage) }
    try { MLKit.fromBase64("not base64!"); fail() } catch { case _: IllegalArgumentException => }
  }
}
