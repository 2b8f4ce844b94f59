/*
 * Exercises LocalFileSystemStore through the StorageService interface on a fresh temporary folder.
 * A stubbed component hands the store a configuration whose UploadedFilesPath is the files
 * subfolder. The tests cover the store, retrieve, length and delete round trip. They also check
 * that unknown keys and keys that leave that folder are refused, and that content laid out by bare
 * file id is found.
 */
package com.dravivo.storage.localfilesystem

import java.io.{ByteArrayInputStream, File, InputStream}
import java.nio.file.Files

import com.dravivo.core.component.LocalComponent
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.testing.{Stub, TestConfiguration}
import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.Assert._
import org.junit.{After, Test}

/**
 * The local file system storage service (006) as the runtime's components use it through
 * StorageService: content kept under the configured uploaded-files folder.
 */
class LocalFileSystemStoreTest {
  /**
   * Each test instance gets its own temporary base, with files inside it, so the refusal test can
   * put a file beside files, outside the store's folder.
   */
  private val base = Files.createTempDirectory("storage-test").toFile
  private val files = new File(base, "files")
  files.mkdirs()
  /**
   * Only the configuration call is answered; any other call on the component throws
   * UnsupportedOperationException, which shows the store asks for nothing else.
   */
  private val component = Stub[LocalComponent] {
    case ("configuration", _) => TestConfiguration("UploadedFilesPath" -> files.getPath)
  }
  private val store: StorageService = new LocalFileSystemStore(component)

  @After def clean(): Unit = FileUtils.deleteDirectory(base)

  private def text(in: InputStream) = try IOUtils.toString(in, "UTF-8") finally in.close()

  private def assertRefused(call: => Any): Unit =
    // The call is by-name, so it runs inside the try; the AssertionError from fail is not a
    // DravivoRuntimeException, so it passes through and fails the test.
    try { call; fail("expected a DravivoRuntimeException") } catch { case _: DravivoRuntimeException => }

  @Test def storesReadsAndDeletesContent(): Unit = {
    val key = store.store(new ByteArrayInputStream("contract v1".getBytes("UTF-8")))
    assertEquals("contract v1", text(store.retrieve(key)))
    // "contract v1" is 11 bytes in UTF-8, so the reported length matches the bytes stored.
    assertEquals(11L, store.getContentLength(key))
    // The content lies in a file named by the whole key, inside a subfolder named by the key's
    // first two characters.
    assertTrue(new File(new File(files, key.substring(0, 2)), key).isFile)

    val other = store.store(new ByteArrayInputStream("contract v2".getBytes("UTF-8")))
    assertNotEquals(key, other)
    store.delete(key)
    assertRefused(store.retrieve(key))
    assertRefused(store.getContentLength(key))
    assertEquals("contract v2", text(store.retrieve(other)))
  }

  @Test def refusesKeysThatAreUnknownOrLeaveTheFilesFolder(): Unit = {
    val outside = new File(base, "secret.txt")
    FileUtils.writeStringToFile(outside, "keep", "UTF-8")
    for (key <- Seq("../secret.txt", "..", "a/../../secret.txt", "", null, "0123abcd-ffff", "x")) {
      assertRefused(store.retrieve(key))
      assertRefused(store.getContentLength(key))
    }
    assertRefused(store.delete("../secret.txt"))
    // The escaping delete was refused, and the file beside files is still there.
    assertTrue(outside.isFile)
  }

  @Test def findsContentStoredUnderAFileIdBeforeKeysWereUsed(): Unit = {
    def put(file: File, content: String) = FileUtils.writeStringToFile(file, content, "UTF-8")
    // These files are written straight to disk in three layouts with no key ever issued, yet each
    // is found by its bare id and deleted from its own place.
    put(new File(files, "012/12345"), "bucketed")
    put(new File(files, "tmp/00/77"), "awaiting download")
    put(new File(files, "9"), "flat")
    assertEquals("bucketed", text(store.retrieve("12345")))
    assertEquals("awaiting download", text(store.retrieve("77")))
    assertEquals("flat", text(store.retrieve("9")))
    store.delete("12345")
    assertFalse(new File(files, "012/12345").exists)
    assertRefused(store.retrieve("12345"))
  }
}
