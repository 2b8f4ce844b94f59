package com.dravivo.core.objectmanagement.member

import java.io._

import scala.collection._

/**
  * A stream that wraps an existing input stream, but buffers whatever is being
  * read off the stream, so it can later be reread using [[createReader()]].
  * Note that this stream uses as much memory as the largest amount of data read
  * from it.
  *
  * Closing any of the re-reading streams created using [[createReader()]] has
  * no effect. Closing the original stream passed into this stream's constructor
  * will not prevent re-reading, but may cause exceptions if there is more data
  * to be read from the stream than what is currently in the buffer.
  *
  * @param in The original stream.
  */
class RereadableInputStream(in: InputStream) extends FilterInputStream(in) {

  /**
    * The buffer that contains all the data that was read off this stream when
    * using any of the regular read methods.
    */
  private val buffer: mutable.ArrayBuffer[Byte] = mutable.ArrayBuffer.empty

  override def read(): Int = {
    val v = super.read()
    if (v != -1)
      buffer += v.toByte
    v
  }

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    val n = super.read(b, off, len)
    if (n > -1)
      buffer ++= b.slice(off, off + n)
    n
  }

  /**
   * Skipping would consume bytes without adding them to the buffer, so they could never be reread.
   */
  override def skip(n: Long): Long = throw new IOException("Unsupported Operation")

  override def mark(readLimit: Int): Unit = throw new IOException("Unsupported Operation")

  /**
   * Replaying marked bytes would append them to the buffer a second time.
   */
  override def reset(): Unit = throw new IOException("Unsupported Operation")

  override def markSupported(): Boolean = false

  /**
    * Creates a stream that reads the contents of the buffer that have been read
    * so far from this stream. If the returned stream is read to its end, and
    * this stream has not been closed, reading will continue from this stream.
    *
    * @return A new input stream that rereads whatever has been read from this
    *         stream so far.
    */
  def createReader(): InputStream = new ReReadingInputStream(buffer, this)

}

/**
  * An input stream that allows rereading buffered data from an original stream.
  */
private class ReReadingInputStream(buffer: scala.collection.IndexedSeq[Byte],
                                   in: InputStream) extends InputStream {

  /**
    * The current read position.
    */
  private var position = 0

  override def read(): Int =
    if (position < buffer.length) {
      val v = buffer(position)
      position += 1
      // Masks the signed byte to 0..255, so a stored byte 0xFF is returned as 255 and only the end
      // of data yields -1.
      v & 0xFF
    } else {
      val v = in.read()
      // the backing stream appends what it reads to the buffer, so keep up
      if (v != -1)
        position += 1
      v
    }

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    var remaining = len
    if (position < buffer.length) {
      // slice stops at the buffer end: with 10 bytes buffered, position 8 and len 5, two bytes are
      // copied and 3 remain.
      val bytes = buffer.slice(position, position + len).toArray
      System.arraycopy(bytes, 0, b, off, bytes.length)
      remaining = len - bytes.length
      position += bytes.length
    }
    if (remaining > 0) {
      // Writes right after the bytes copied from the buffer.
      val n = in.read(b, off + len - remaining, remaining)
      // Counts -1 as zero so position never moves backwards.
      val bytesRead = math.max(0, n)
      position += bytesRead
      // special case: if nothing was read from the buffer, and the backing
      // read returned -1, return -1 instead of the number of bytes we read
      // from the buffer previously (which would be zero in that case)...
      if (len - remaining == 0) n else len - remaining + bytesRead
    } else // we already have enough bytes buffered to fill this read...
      len
  }

  /**
   * The buffer is shared live, so it also counts bytes read from the wrapping stream after this
   * reader was made.
   */
  override def available(): Int = (buffer.length - position) + in.available()
}
