/*
 * Stores file and image content through the shared started runtime's core and checks the effect on
 * database objects and on the local file store under data/files. stored lists every file in that
 * store, so a test takes a snapshot before it acts and compares after. text and image read content
 * back through core, and png builds an in-memory PNG of a given size. The last test writes
 * thumbnails in an old folder layout, runs ThumbnailMigrator by hand, and checks that they become
 * System.Thumbnail objects and that the old folder is removed.
 */
package com.dravivo.core.filedocuments

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.nio.charset.StandardCharsets
import javax.imageio.ImageIO

import com.dravivo.filedocumentprocessor.internal.ThumbnailMigrator
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.testing.StartedRuntime
import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * File documents and images on the started runtime: content stored through the storage service
 * (the local file store under data/files), read back from the object retrieved from the
 * database, and removed with the object; an image's thumbnail; and the thumbnail migration the
 * runtime runs at start.
 */
class FileDocumentStorageTest {
  /**
   * One system context serves every call in a test instance.
   */
  private val core = StartedRuntime.core
  private val context = core.createSystemContext
  private val files = new File(StartedRuntime.basePath, "data/files")

  /**
   * FileUtils.listFiles with null extensions and recursion on lists every file in the tree.
   */
  private def stored: Set[File] = FileUtils.listFiles(files, null, true).asScala.toSet
  private def text(document: IDravivoObject) = IOUtils.toString(core.getFileDocumentContent(context, document), StandardCharsets.UTF_8)
  private def bytes(s: String) = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))
  private def image(stream: java.io.InputStream) = ImageIO.read(stream)

  /**
   * An all-black RGB image of the given size, encoded as PNG in memory.
   */
  private def png(width: Int, height: Int): ByteArrayInputStream = {
    val out = new ByteArrayOutputStream
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out)
    new ByteArrayInputStream(out.toByteArray)
  }

  @Test def contentIsStoredReplacedAndDeletedWithItsDocument(): Unit = {
    val before = stored
    val document = core.instantiate(context, "MyFirstModule.CarDocument")
    document.setValue(context, "Title", "Registration")
    // The file name given here becomes the document's Name.
    core.storeFileDocumentContent(context, document, "registration.txt", bytes("first"))
    core.commit(context, document)
    // Exactly one new file appears after the commit.
    val first = stored -- before
    assertEquals(1, first.size)

    // retrieveId reads the object back from the database, so its attributes and content come from
    // storage.
    val back = core.retrieveId(context, document.getId)
    assertEquals("registration.txt", back.getValue[String](context, "Name"))
    assertEquals(true, back.getValue[java.lang.Boolean](context, "HasContents"))
    assertEquals("Registration", back.getValue[String](context, "Title"))
    assertEquals("first", text(back))

    // New content replaces the stored file.
    core.storeFileDocumentContent(context, back, bytes("second"))
    core.commit(context, back)
    val second = stored -- before
    assertEquals(1, second.size)
    // The single stored file differs from the first one, so the old file is gone and a new one has
    // taken its place.
    assertNotEquals(first, second)
    assertEquals("second", text(core.retrieveId(context, document.getId)))

    assertTrue(core.delete(context, back))
    // Deleting the document removes its file, so the store is back to its snapshot.
    assertEquals(before, stored)
    assertEquals(0, core.retrieveXPathQuery(context, "//MyFirstModule.CarDocument[Title = 'Registration']").size)
  }

  @Test def anImageGetsAThumbnailThatGoesWithIt(): Unit = {
    val picture = core.instantiate(context, "System.Image")
    core.storeImageDocumentContent(context, picture, png(200, 100), 50, 50)
    core.commit(context, picture)
    val full = image(core.getImage(context, picture, false))
    assertEquals((200, 100), (full.getWidth, full.getHeight))
    // Scaled to fit 50 x 50, keeping the aspect ratio.
    val thumbnail = image(core.getImage(context, picture, true))
    // 200 x 100 scaled by 50/200 = 0.25 gives 50 x 25, so the width sets the limit and the height
    // of 50 does not.
    assertEquals((50, 25), (thumbnail.getWidth, thumbnail.getHeight))
    // One System.Thumbnail points at the image through Thumbnail_Image.
    val query = s"//System.Thumbnail[System.Thumbnail_Image = ${picture.getId.toLong}]"
    assertEquals(1, core.retrieveXPathQuery(context, query).size)

    // Deleting the image deletes its thumbnail (delete behaviour of Thumbnail_Image).
    core.delete(context, picture)
    assertEquals(0, core.retrieveXPathQuery(context, query).size)
  }

  @Test def aTiffImageIsStoredAsAnyOther(): Unit = {
    // Its metadata has no JPEG directory, which the rotation reads the size from.
    val tiff = new ByteArrayOutputStream
    // The same 200 x 100 image as in the other tests, written as TIFF.
    ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "tiff", tiff)
    val picture = core.instantiate(context, "System.Image")
    core.storeImageDocumentContent(context, picture, new ByteArrayInputStream(tiff.toByteArray), 50, 50)
    core.commit(context, picture)
    assertEquals(200, image(core.getImage(context, picture, false)).getWidth)
    // Only the widths are checked: 200 for the full image and 50 for the thumbnail.
    assertEquals(50, image(core.getImage(context, picture, true)).getWidth)
  }

  @Test def aThumbnailSideOfZeroFollowsTheAspectRatio(): Unit = {
    val picture = core.instantiate(context, "System.Image")
    // With a height of 0, the width 50 alone sets the scale at 0.25, which gives a height of 25.
    core.storeImageDocumentContent(context, picture, png(200, 100), 50, 0)
    val thumbnail = image(core.getImage(context, picture, true))
    assertEquals((50, 25), (thumbnail.getWidth, thumbnail.getHeight))
  }

  @Test def aNewImageThatFitsDropsTheFormerThumbnail(): Unit = {
    val picture = core.instantiate(context, "System.Image")
    core.storeImageDocumentContent(context, picture, png(200, 100), 50, 50)
    // The new one fits, so it needs no thumbnail and is served itself.
    core.storeImageDocumentContent(context, picture, png(40, 20), 50, 50)
    val thumbnail = image(core.getImage(context, picture, true))
    assertEquals((40, 20), (thumbnail.getWidth, thumbnail.getHeight))
  }

  @Test def storingAnImageLeavesNoTempFile(): Unit = {
    // The runtime configuration's temp path; its file names are compared before and after.
    val tmp = StartedRuntime.launcher.getRuntime.getMainComponent.runtime.getConfiguration.getTempPath
    val before = tmp.list.toSet
    core.storeImageDocumentContent(context, core.instantiate(context, "System.Image"), png(200, 100), 50, 50)
    assertEquals(before, tmp.list.toSet)
  }

  @Test def thumbnailMigrationMovesOldThumbnailsIntoThumbnailObjects(): Unit = {
    // An old installation kept each image's thumbnail as thumbs/0<n / 1000>/<n>, n its __FileName__.
    val thumbs = new File(files, "thumbs")
    // Two images get old thumbnails of width 4 and 6, so each migrated thumbnail can be matched
    // back to its image.
    val pictures = for (width <- List(4, 6)) yield {
      val picture = core.instantiate(context, "System.Image")
      core.storeFileDocumentContent(context, picture, "car.png", png(20, 10))
      core.commit(context, picture)
      val n = picture.getValue[java.lang.Long](context, "__FileName__").longValue
      // For n = 1234 the old thumbnail is written to thumbs/01/1234.
      FileUtils.writeByteArrayToFile(new File(new File(thumbs, "0" + n / 1000), n.toString), IOUtils.toByteArray(png(width, 2)))
      (picture, width)
    }

    // The migration is run directly here, on the same main component the images were stored
    // through.
    new ThumbnailMigrator(StartedRuntime.launcher.getRuntime.getMainComponent).migrate()

    for ((picture, width) <- pictures) {
      // Each image must have exactly one thumbnail; with any other count the List pattern throws
      // MatchError.
      val List(migrated) = core.retrieveXPathQuery(context, s"//System.Thumbnail[System.Thumbnail_Image = ${picture.getId.toLong}]").asScala.toList
      val m = migrated.getValue[java.lang.Long](context, "__FileName__").longValue
      // The migrated thumbnail lies directly under data/files as 0<m / 1000>/<m> and keeps its
      // width.
      assertEquals(width, image(new java.io.FileInputStream(new File(new File(files, "0" + m / 1000), m.toString))).getWidth)
      assertEquals(width, image(core.getImage(context, picture, true)).getWidth)
    }
    assertFalse("the old thumbs folder is removed once all moved", thumbs.exists)
  }
}
