package com.dravivo.core.objectmanagement

import java.io.File
import java.security.{AccessController, PrivilegedAction}

import com.google.common.io.Files
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.SystemModuleConstants
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.commons.io.FileUtils

import scala.collection.JavaConversions._

/**
  * ThumbnailMigrator goes through all existing dravivo objects of type
  * system.Image that have no system.Thumbnail yet, creates a system.Thumbnail
  * object for each (which is a FileDocument), and moves the thumbnail file
  * from the old thumbnail directory to the files directory.
  */
class ThumbnailMigrator (component: LocalComponent) {
    val core = component.core
    val logger: ILogNode = core.getLogger(LogManagerConstants.CORE)

    val filesPath = core.getConfiguration().getUploadedFilesPath()
    val oldThumbsPath = new File(filesPath, "thumbs")
    private var skippedCount = 0

    /**
      * Migrates all old image thumbnails, unless they have already been migrated.
      * If all thumbnails have been migrated successfully, the old thumbs
      * directory is deleted.
      */
    def migrate(): Unit = {
        // The thumbs folder is deleted only after every thumbnail has migrated, so its absence
        // means nothing is left to do.
        if (!AccessController.doPrivileged(exists(oldThumbsPath))) {
            // Thumbs folder does not exist, no migration required (anymore)
            return
        }

        logger.info("Starting thumbnail migration...")
        val BATCH_SIZE = 500
        val systemContext = core.createSystemContext()
        // Selects Image objects that no Thumbnail references through THUMBNAIL_IMAGE.
        val queryFormat = "//%s[not(%s/%s)]"
        var allThumbsMigrated = true
        skippedCount = 0
        // The offset counts images that gained no Thumbnail and so stay in the query; each
        // successful migration commits a Thumbnail, which drops that image from the next query.
        // The loop ends only on a batch smaller than BATCH_SIZE.
        while (true) {
            val imagesWithoutThumbnailObj = core.retrieveXPathQueryEscaped(
                systemContext,
                queryFormat,
                BATCH_SIZE,
                skippedCount,
                Map.empty[String, String],
                0,
                SystemModuleConstants.IMAGE,
                SystemModuleConstants.THUMBNAIL_IMAGE,
                SystemModuleConstants.THUMBNAIL)
            for (imageObj <- imagesWithoutThumbnailObj) {
                // Every image is still attempted after a failure, but one false keeps the flag
                // false.
                allThumbsMigrated &= migrateThumbnail(systemContext, imageObj)
            }
            // If all migrate, 1200 images give batches of 500, 500 and 200, while exactly 1000
            // needs a third, empty batch to end the loop.
            if (imagesWithoutThumbnailObj.size != BATCH_SIZE) {
                if (allThumbsMigrated) {
                    deleteThumbsDirectory()
                    logger.info("Successfully finished thumbnail migration.")
                } else {
                    logger.warn("One or more thumbnails could not be migrated. Please fix the cause and restart to rerun migration.")
                }
                return
            }
        }
    }

    private def exists(path: File) = new PrivilegedAction[Boolean]() {
        override def run: Boolean = path.exists
    }

    private def migrateThumbnail(systemContext: IContext, imageObj: IDravivoObject): Boolean = {
        // Same bucket layout as LocalFileSystemStore: id 12345 maps to 012/12345.
        def getFileDocumentPath(filesPath: File, objectId: Long) = new File(new File(filesPath, "0" + String.valueOf(objectId / 1000L)), String.valueOf(objectId))

        def mkParentDirIfNotExists(destinationDir: File) = new PrivilegedAction[Unit]() {
            override def run: Unit = {
                if (!destinationDir.getParentFile.exists) destinationDir.getParentFile.mkdirs
            }
        }

        def move(from: File, to: File) = new PrivilegedAction[Unit]() {
            override def run: Unit = {
                Files.move(from, to)
            }
        }

        try {
            val oldThumbnailPath = getFileDocumentPath(
                oldThumbsPath,
                imageObj.getValue(systemContext, SystemModuleConstants.FILE_DOCUMENT_FILE_NAME).asInstanceOf[Long])
            // An image without an old thumbnail file counts as migrated.
            if (!AccessController.doPrivileged(exists(oldThumbnailPath))) {
                // Ignore non-existing thumbnail files
                skippedCount += 1
                return true
            }

            // Create thumbnail dravivo object
            val thumbnailObj = core.instantiate(systemContext, SystemModuleConstants.THUMBNAIL)
            thumbnailObj.setValue(systemContext, SystemModuleConstants.THUMBNAIL_IMAGE, imageObj.getId)
            // The new path comes from the Thumbnail object's own file id, not the image's.
            val newThumbnailPath = getFileDocumentPath(
                filesPath,
                thumbnailObj.getValue(systemContext, SystemModuleConstants.FILE_DOCUMENT_FILE_NAME).asInstanceOf[Long])
            AccessController.doPrivileged(mkParentDirIfNotExists(newThumbnailPath))
            AccessController.doPrivileged(move(oldThumbnailPath, newThumbnailPath))
            // The Thumbnail is committed only after the file has moved, so a failed move leaves
            // the image without a Thumbnail for a rerun; a failed commit moves the file back.
            try {
                core.commit(systemContext, thumbnailObj)
            } catch {
                case e: Exception => {
                    AccessController.doPrivileged(move(newThumbnailPath, oldThumbnailPath))
                    throw e
                }
            }

            true
        } catch {
            case e: Exception => {
                logger.warn(s"Failed to migrate thumbnail for image '${imageObj.getValue(systemContext,
                    SystemModuleConstants.FILE_DOCUMENT_NAME)}' (id: ${imageObj.getValue(systemContext,
                    SystemModuleConstants.FILE_DOCUMENT_FILE_NAME)})", e)
                skippedCount += 1
                false
            }
        }
    }

    private def deleteThumbsDirectory(): Unit = {
        def deleteDirectory(directory: File) = new PrivilegedAction[Unit]() {
            override def run: Unit = {
                FileUtils.deleteDirectory(directory)
            }
        }

        try {
            AccessController.doPrivileged(deleteDirectory(oldThumbsPath))
        } catch {
            // A folder left behind makes migrate run again at the next start; images already
            // holding a Thumbnail are excluded by the query.
            case e: Exception => logger.warn("Failed to delete old 'thumbs' directory. Please fix the cause and restart to attempt again.", e)
        }
    }
}
