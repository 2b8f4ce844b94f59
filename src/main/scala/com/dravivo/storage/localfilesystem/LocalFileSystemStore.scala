/*
 * Keeps file contents on the local disk under the configured uploaded files path, running each
 * file system call through AccessController.doPrivileged. Document-based methods take the
 * document's numeric file id as the file name and place it in a bucket folder;
 * getFileInCorrectFolder first moves the file between the files folder and its tmp subfolder to
 * match the document's delete flag, so writes, reads and deletes find it where the flag expects.
 * Key-based methods store each stream under a fresh UUID in a two-character bucket, and
 * getFileForKey also accepts numeric keys naming documents stored by id.
 */
package com.dravivo.storage.localfilesystem

import java.io._
import java.security.{AccessController, PrivilegedAction, PrivilegedActionException, PrivilegedExceptionAction}
import java.util.UUID

import com.google.common.io.Files
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.core.objectmanagement.FileStore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.systemwideinterfaces.{DravivoRuntimeException, SystemModuleConstants}
import org.apache.commons.io.IOUtils

import scala.util.{Failure, Success, Try}

class LocalFileSystemStore (val component: LocalComponent) extends FileStore {
    private val uploadedFilesPath: File = component.configuration.getUploadedFilesPath
    /**
     * Holds files of documents flagged for deletion after download; getFileInCorrectFolder moves
     * files into and out of this folder.
     */
    private val tmpUploadedFilesPath: File = new File(this.uploadedFilesPath, "tmp")

    /**
      * Writes a file through the service.
      */
    def writeFile(context: IContext, fileDocument: IDravivoObject, content: InputStream): Unit = {
        // FILE_DOCUMENT_FILE_NAME holds a numeric id, not a text name; it picks both the bucket
        // folder and the file name on disk. Values here are read and written through the sudo
        // context rather than the caller's context.
        val fileName = fileDocument.getValue(context.getSudoContext, SystemModuleConstants.FILE_DOCUMENT_FILE_NAME).asInstanceOf[Long]
        // Resolving the path may move an existing file between the files and tmp folders before it
        // is overwritten.
        val file: File = getFileInCorrectFolder(context, fileDocument, fileName)
        val name = fileDocument.getValue(context.getSudoContext, SystemModuleConstants.FILE_DOCUMENT_NAME).asInstanceOf[String]
        // A document without a display name gets its file id as name, e.g. id 12345 becomes
        // "12345"; the local name keeps the old value, so the error message below shows it.
        if (name == null || name.isEmpty) {
            fileDocument.setValue(context.getSudoContext, SystemModuleConstants.FILE_DOCUMENT_NAME, String.valueOf(fileName))
        }
        // The bucket folder is created on first use; mkdirs also creates the tmp or files folder
        // above it if missing.
        if (!AccessController.doPrivileged(fileExists(file.getParentFile))) AccessController.doPrivileged(mkdirs(file.getParentFile))
        // The stream is opened outside the try, so an open failure propagates as
        // PrivilegedActionException rather than DravivoRuntimeException.
        val outputStream: FileOutputStream = AccessController.doPrivileged(openFileOutputStream(file))
        // Any failure while copying, even a non-IO one, is wrapped in DravivoRuntimeException, and
        // the output stream is closed in every case.
        try copy(content, outputStream)
        catch {
            case ioe: Throwable => throw new DravivoRuntimeException("FileDataStore:: writeFile Error opening file for FileDocument '" + name + "'", ioe)
        } finally if (outputStream != null) outputStream.close()
    }

    /**
      * Delete a file through the service.
      */
    def deleteFile(context: IContext, fileDocument: IDravivoObject): Unit = {
        val fileName = fileDocument.getValue(context.getSudoContext, SystemModuleConstants.FILE_DOCUMENT_FILE_NAME).asInstanceOf[Long]
        val f: File = getFileInCorrectFolder(context, fileDocument, fileName)
        // If the resolved path does not exist, falls back to a file named by the id directly under
        // the files folder, with no bucket.
        val file: File = if (AccessController.doPrivileged(fileExists(f))) f
        else new File(uploadedFilesPath, String.valueOf(fileName))
        // File.delete signals failure by returning false, which is ignored, so a missing file
        // raises no error.
        AccessController.doPrivileged(deleteFile(file))
    }

    /**
      * Retrieves a file through the service for the given {@code fileDocument}.
      *
      * @param context      the IContext to use
      * @param fileDocument the {IDravivoObject} of which to get the filename
      * @return a FileInputStream containing the data of the file document
      */
    def getFileDocument(context: IContext, fileDocument: IDravivoObject): InputStream = {
        // Try also catches the PrivilegedActionException that wraps an IOException thrown while
        // opening the stream.
        val t = Try {
            val file: File = this.getFileDocumentAsFile(context, fileDocument)
            if (AccessController.doPrivileged(isFile(file))) AccessController.doPrivileged(openFileInputStream(file))
            else throw new DravivoRuntimeException("FileDataStore:: File does not exist")
        }
        // DravivoRuntimeException, including the missing-file case, passes through unchanged; any
        // other failure is wrapped with the document name.
        t match {
            case Success(inputStream) => inputStream
            case Failure(e: DravivoRuntimeException) => throw e
            case Failure(e) =>
                // The name for the message is read with the caller's context, not the sudo
                // context.
                val fname: String = fileDocument.getValue(context, SystemModuleConstants.FILE_DOCUMENT_NAME)
                throw new DravivoRuntimeException(s"FileDataStore:: Error opening file for FileDocument ' $fname '", e)
        }
    }

    /**
      * Retrieves the content length of a filedocument
      *
      * @param context      the IContext to use
      * @param fileDocument the {@link IDravivoObject} of which to get the filename
      * @return the length of the file
      */
    def getContentLength(context: IContext, fileDocument: IDravivoObject): Long = {
        // Unlike getFileDocument, failures other than a missing file propagate without being
        // wrapped.
        val file: File = this.getFileDocumentAsFile(context, fileDocument)
        if (AccessController.doPrivileged(isFile(file))) AccessController.doPrivileged(getFileLength(file))
        else throw new DravivoRuntimeException("FileDataStore:: File does not exist")
    }

    private def getFileLength(file: File) = new PrivilegedAction[Long]() {
        override def run: Long = file.length()
    }

    /**
     * Returns the path the file should have for the delete flag. Example: flag true, id 12345,
     * file only at files/012/12345: it is moved to tmp/012/12345 and that path is returned. If
     * neither folder holds the file, the expected path is returned anyway and callers check for
     * existence.
     */
    private def getFileInCorrectFolder(context: IContext, fileDocument: IDravivoObject, id: Long): File = {
        val deleteAfterDownload = fileDocument.getValue(context.getSudoContext, SystemModuleConstants.FILE_DOCUMENT_DELETE).asInstanceOf[Boolean]
        if (deleteAfterDownload) {
            val fileInTempFolder: File = getFileDocumentPath(tmpUploadedFilesPath, id)
            if (!AccessController.doPrivileged(fileExists(fileInTempFolder))) {
                val fileInFilesFolder: File = getFileDocumentPath(uploadedFilesPath, id)
                if (AccessController.doPrivileged(fileExists(fileInFilesFolder))) {
                    // move logs and swallows an IOException, so after a failed move the returned
                    // path may not exist.
                    AccessController.doPrivileged(move(fileInFilesFolder, fileInTempFolder))
                }
            }
            fileInTempFolder
        }
        else {
            val fileInFilesFolder: File = getFileDocumentPath(uploadedFilesPath, id)
            if (!AccessController.doPrivileged(fileExists(fileInFilesFolder))) {
                val fileInTempFolder: File = getFileDocumentPath(tmpUploadedFilesPath, id)
                if (AccessController.doPrivileged(fileExists(fileInTempFolder))) {
                    AccessController.doPrivileged(move(fileInTempFolder, fileInFilesFolder))
                }
            }
            fileInFilesFolder
        }
    }

    /**
     * Falls back to the unbucketed file directly under the files folder when the bucketed path is
     * missing; the result may still not exist.
     */
    def getFileDocumentAsFile(context: IContext, fileDocument: IDravivoObject): File = {
        val fileName = fileDocument.getValue(context.getSudoContext, SystemModuleConstants.FILE_DOCUMENT_FILE_NAME).asInstanceOf[Long]
        val f: File = getFileInCorrectFolder(context, fileDocument, fileName)
        if (AccessController.doPrivileged(fileExists(f))) f
        else new File(uploadedFilesPath, String.valueOf(fileName))
    }

    /**
     * doPrivileged wraps a checked exception thrown by run, such as FileNotFoundException, in
     * PrivilegedActionException.
     */
    @throws[PrivilegedActionException]
    private def openFileInputStream(file: File) = new PrivilegedExceptionAction[FileInputStream]() {
        @throws[IOException]
        override def run: FileInputStream = {
            new FileInputStream(file)
        }
    }

    private def isFile(file: File) = new PrivilegedAction[Boolean]() {
        override def run: Boolean = {
            file.isFile
        }
    }

    private def fileExists(file: File) = new PrivilegedAction[Boolean]() {
        override def run: Boolean = {
            file.exists
        }
    }

    /**
     * The boolean from mkdirs is dropped; a folder that could not be created shows up only when
     * the output stream fails to open.
     */
    private def mkdirs(file: File) = new PrivilegedAction[Any]() {
        override def run(): Unit = {
            file.mkdirs
        }
    }

    /**
     * Creates the target's parent folders first; Guava's Files.move renames, or copies then
     * deletes when a rename is not possible.
     */
    private def move(from: File, to: File) = new PrivilegedAction[Any]() {
        override def run(): Unit = {
            try {
                Files.createParentDirs(to)
                Files.move(from, to)
            }
            catch {
                case e: IOException => component.core.getLogger(LogManagerConstants.CORE).error(s"Failed to move file from ' ${from.getAbsolutePath} ' to ' ${to.getAbsolutePath} '", e)
            }
        }
    }

    private def openFileOutputStream(file: File) = new PrivilegedExceptionAction[FileOutputStream]() {
        @throws[FileNotFoundException]
        override def run: FileOutputStream = new FileOutputStream(file)
    }

    private def deleteFile(file: File) = new PrivilegedAction[Unit]() {
        override def run: Unit = {
            file.delete
        }
    }

    @throws[IOException]
    private def copy(inputStream: InputStream, outputStream: FileOutputStream) = {
        IOUtils.copy(inputStream, outputStream)
    }

    /**
     * Buckets ids by thousands with a leading "0": id 12345 gives 12345 / 1000 = 12, so
     * <base>/012/12345; id 999 gives <base>/00/999.
     */
    private def getFileDocumentPath(filesPath: File, objectId: Long): File = new File(new File(filesPath, "0" + String.valueOf(objectId / 1000L)), String.valueOf(objectId))

    /**
     * Writes the content to a new file under a fresh random key and returns the key. The file goes
     * to <filesPath>/<first two characters of the key>/<key>.
     */
    override def store(input: InputStream): String = {
        // A UUID string has 36 characters of hex digits and hyphens, so it passes the key pattern
        // checked by getFileForKey and is never all digits.
        val key = UUID.randomUUID.toString
        val file: File = getKeyPath(key)
        if (!AccessController.doPrivileged(fileExists(file.getParentFile))) AccessController.doPrivileged(mkdirs(file.getParentFile))
        // An open failure escapes as PrivilegedActionException, outside the wrapping below.
        val outputStream: FileOutputStream = AccessController.doPrivileged(openFileOutputStream(file))
        try copy(input, outputStream)
        catch {
            case ioe: Throwable => throw new DravivoRuntimeException("FileDataStore:: store Error writing file '" + key + "'", ioe)
        } finally outputStream.close()
        key
    }

    override def retrieve(id: String): InputStream = {
        // An invalid key throws DravivoRuntimeException before any file is touched.
        val file: File = getFileForKey(id)
        if (AccessController.doPrivileged(isFile(file))) AccessController.doPrivileged(openFileInputStream(file))
        else throw new DravivoRuntimeException("FileDataStore:: File '" + id + "' does not exist")
    }

    /**
     * Same lookup as retrieve, returning the file length in bytes instead of a stream.
     */
    override def getContentLength(id: String): Long = {
        val file: File = getFileForKey(id)
        if (AccessController.doPrivileged(isFile(file))) AccessController.doPrivileged(getFileLength(file))
        else throw new DravivoRuntimeException("FileDataStore:: File '" + id + "' does not exist")
    }

    /**
     * A missing file is not an error, as in deleteFile.
     */
    override def delete(id: String): Unit = {
        // The key is validated first, so an invalid key throws, while a valid key naming no file
        // does nothing.
        AccessController.doPrivileged(deleteFile(getFileForKey(id)))
    }

    /**
     * Keys made by store name a file in their two-character bucket. A numeric key is the file id of
     * a document stored before keys were used: it is looked up in the id bucket of the files folder,
     * then of tmp, then directly under the files folder.
     */
    private def getFileForKey(key: String): File = {
        // Only letters, digits and hyphens are allowed, so a key cannot contain path separators or
        // dots; null and empty keys are rejected here.
        if (key == null || !key.matches("[A-Za-z0-9-]+"))
            throw new DravivoRuntimeException("FileDataStore:: Invalid file key '" + key + "'")
        // Example: key "12345" checks files/012/12345, then tmp/012/12345, then files/12345, and
        // returns the first that exists, else the first candidate so callers report it missing. A
        // digit string beyond the Long range makes toLong throw NumberFormatException.
        if (key.forall(Character.isDigit)) {
            val id = key.toLong
            val candidates = Seq(getFileDocumentPath(uploadedFilesPath, id), getFileDocumentPath(tmpUploadedFilesPath, id), new File(uploadedFilesPath, key))
            candidates.find(f => AccessController.doPrivileged(fileExists(f))).getOrElse(candidates.head)
        }
        else getKeyPath(key)
    }

    /**
     * take(2) returns the whole key when it is shorter, so key "a" maps to <files>/a/a.
     */
    private def getKeyPath(key: String): File = new File(new File(uploadedFilesPath, key.take(2)), key)
}
