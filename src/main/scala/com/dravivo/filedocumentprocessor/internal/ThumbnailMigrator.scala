package com.dravivo.filedocumentprocessor.internal

import java.io.File
import java.security.{PrivilegedAction, AccessController}

import com.google.common.io.Files
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.systemwideinterfaces.SystemModuleConstants
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.commons.io.FileUtils

import scala.collection.JavaConverters._

class ThumbnailMigrator(component: LocalComponent) {
  val core = component.core
  val logger = core.getLogger(LogManagerConstants.CORE)

  val filesPath = core.getConfiguration.getUploadedFilesPath
  val oldThumbsPath = new File(filesPath, "thumbs")

  def migrate() {
    // The old thumbs directory is deleted only after a fully successful run, so its absence means
    // migration already completed.
    if (!AccessController.doPrivileged(exists(oldThumbsPath))) {
      // Nothing to do; no thumbs present
      return
    }

    logger.info("Starting thumbnail migration...")
    val BATCH_SIZE = 500
    var offset = 0
    val systemContext = core.createSystemContext

    val queryFormat = "//%s"
    var images: java.util.List[IDravivoObject] = null
    var allThumbsMigrated = true

    do {
      // Pages through all Image objects 500 at a time. A short page ends the loop, so 1000 images
      // take three queries, the last at offset 1000 and empty.
      images = core.retrieveXPathQueryEscaped(systemContext, queryFormat,
        BATCH_SIZE, offset,
        Map.empty[String, String].asJava, 0,
        SystemModuleConstants.IMAGE
      )

      // Non-short-circuit &=, so every image is still attempted after a failure.
      images.asScala.foreach { imageObj: IDravivoObject =>
        // allThumbsMigrated will be false if one or more thumbnails could not be migrated
        allThumbsMigrated &= migrateThumbnail(systemContext, imageObj)
      }

      offset += BATCH_SIZE
    } while (images.size == BATCH_SIZE)

    // On any failure the directory is kept so the next start retries. Thumbnails already moved are
    // no longer under oldThumbsPath and are skipped.
    if (allThumbsMigrated) {
      deleteThumbsDirectory()
      logger.info("Successfully finished thumbnail migration.")
    } else {
      logger.warn("One or more thumbnails could not be migrated. Please fix the cause and restart to rerun migration.")
    }
  }

  private def exists(path: File) = new PrivilegedAction[Boolean] {
    override def run(): Boolean = path.exists()
  }

  /**
   * Migrates a single thumbnail to the new location.
   * @param systemContext A system context
   * @param imageObj The image object to migrate the thumbnail for
   * @return boolean indicating the migration succeeded. Failure indicates manual intervention is required.
   */
  private def migrateThumbnail(systemContext: IContext, imageObj: IDravivoObject): Boolean = {
    // Files sit in a subdirectory named "0" plus id / 1000: id 12345 maps to 012/12345.
    def getFileDocumentPath(filesPath: File, objectId: Long): File = new File(
      new File(filesPath, "0" + (objectId / 1000L)), objectId.toString
    )

    try {
      // Check if a thumbnail exists for this Image
      val oldThumbnailPath = getFileDocumentPath(
        oldThumbsPath, imageObj.getValue(systemContext, SystemModuleConstants.FILE_DOCUMENT_FILE_NAME)
      )

      if (AccessController.doPrivileged(exists(oldThumbnailPath))) {
        // A thumbnail exists; create a new Thumbnail entity
        val thumbnailObj = core.instantiate(systemContext, SystemModuleConstants.THUMBNAIL)
        // Links the new Thumbnail to its Image before the file is moved and the object committed.
        thumbnailObj.setValue(systemContext, SystemModuleConstants.THUMBNAIL_IMAGE, imageObj.getId)

        // Move thumbnail file to new location
        val newThumbnailPath = getFileDocumentPath(
          filesPath, thumbnailObj.getValue(systemContext, SystemModuleConstants.FILE_DOCUMENT_FILE_NAME)
        )

        def mkParentDirIfNotExists(destinationDir: File) = new PrivilegedAction[Unit] {
          override def run(): Unit = if (!destinationDir.getParentFile.exists()) {
            destinationDir.getParentFile.mkdirs()
          }
        }
        AccessController.doPrivileged(mkParentDirIfNotExists(newThumbnailPath))

        // Move the actual file
        def move(from: File, to: File) = new PrivilegedAction[Unit] {
          override def run(): Unit = Files.move(from, to)
        }
        AccessController.doPrivileged(move(oldThumbnailPath, newThumbnailPath))

        // Commit thumbnail creation; move the file back if the commit fails so a rerun finds it again
        try {
          core.commit(systemContext, thumbnailObj)
        } catch {
          case e: Exception =>
            AccessController.doPrivileged(move(newThumbnailPath, oldThumbnailPath))
            throw e
        }
      } else {
        // Skip migration, no thumbnail present
      }
      // Migration of this thumbnail has succeeded
      true
    } catch {
      // Reports failure for this image only, so the remaining images are still processed.
      case e: Exception => // Catch exceptions to prevent failure of entire migration
        logger.warn(s"Failed to migrate thumbnail for image '${imageObj.getValue(systemContext, SystemModuleConstants.FILE_DOCUMENT_NAME)}' (id: ${imageObj.getValue(systemContext, SystemModuleConstants.FILE_DOCUMENT_FILE_NAME)})", e
        )

        // Migration of thumbnail for this image has failed
        false
    }
  }

  private def deleteThumbsDirectory(): Unit = {
    def deleteDirectory(directory: File) = new PrivilegedAction[Unit] {
      override def run(): Unit = FileUtils.deleteDirectory(directory)
    }

    try {
      AccessController.doPrivileged(deleteDirectory(oldThumbsPath))
    } catch {
      // A failed delete is only logged, and the directory's presence triggers the migration again
      // on the next start.
      case e: Exception => // Catch exceptions to provide feedback
        logger.warn("Failed to delete old 'thumbs' directory. Please fix the cause and restart to attempt again.", e)
    }
  }
}
