package com.dravivo.filedocumentprocessor

import java.io.InputStream

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/**
 * Contract for reading, sizing, storing and deleting file content. getFileDocument and getImage
 * return the whole content as a stream, so callers check the size first with
 * getFileDocumentFileLength and stay under 100 MB. When a thumbnail is asked for but does not
 * exist, getImage and getImageFileLength fall back to the full file. For storeImage, a thumbnail
 * width or height of 0 or null means no thumbnail is created. The sizes are byte counts as Long,
 * read without loading the file. deleteFile removes the thumbnail along with the file.
 */
trait FileDocumentProcessor {

  /**
    * Returns the raw file content of the given fileDocument.
    * ONLY USE IF getFileDocumentFileLength(IContext, IDravivoObject) is of acceptable size!
    * (Smaller than 100 mb)
    * @param context The context to use
    * @param fileDocument The fileDocument you wish to have the content from
    * @return An inputStream with binary content for the file.
    */
  def getFileDocument(context: IContext, fileDocument: IDravivoObject): InputStream

  /**
    * Returns the raw content of an image. Can also return a thumbnail, if that exists.
    * ONLY USE IF getFileDocumentFileLength(IContext, IDravivoObject) is of acceptable size!
    * (Smaller than 100 mb)
    * @param context The context to use
    * @param fileDocument The Image object you wish to retrieve as file
    * @param retrieveThumbnail Whether or not to get the thumbnail of the object instead of the full File. If you provide
    *                          a Non-Image or non-FileDocument this parameter has no effect.
    *                          If you provide true but a thumbnail does not exist, you will get the object itself.
    * @return An inputstream of the object data.
    */
  def getImage(context: IContext, fileDocument: IDravivoObject, retrieveThumbnail: Boolean): InputStream

  /**
    * Returns the byte count of a given fileDocument. This checks the filesize without loading the actual file.
    * @param context The context to use
    * @param fileDocument The fileDocument you wish to have the content size from
    * @return A long value with the byte count of the file.
    */
  def getFileDocumentFileLength(context: IContext, fileDocument: IDravivoObject): Long

  /**
    * Returns the byte count of an image. Can also return a thumbnail size, if that exists
    * @param context The context to use
    * @param image The Image object you wish to retrieve as file
    * @param retrieveThumbnail Whether or not to get the thumbnail size of the object instead of the full File. If you
    *                          provide a Non-Image or non-FileDocument this parameter has no effect.
    *                          If you provide true but a thumbnail does not exist, you will get the size of the full object
    * @return A long value with the size of the image or thumbnail.
    */
  def getImageFileLength(context:IContext, image:IDravivoObject, retrieveThumbnail: Boolean) : Long

  /**
    * Stores the given InputStream as the file data of the fileDocument
    * @param context The context to use
    * @param fileDocument The fileDocument to store the file for
    * @param inputStream InputStream containing the raw data of the file
    */
  def storeFileDocument(context: IContext, fileDocument: IDravivoObject, inputStream: InputStream)

  /**
    * This function stores an image and its thumbnail.
    * @param context The context to use
    * @param fileDocument The image to store
    * @param inputStream InputStream containing the raw data of the file
    * @param thumbNailWidth The maximum width of the thumbnail. 0 or null for no thumbnail creation.
    * @param thumbNailHeight The maximum height of the thumbnail. 0 or null for no thumbnail creation.
    */
  def storeImage(context: IContext, fileDocument: IDravivoObject, inputStream: InputStream, thumbNailWidth: Integer, thumbNailHeight: Integer)

  /**
    * Deletes a file or image. Also deletes the thumbnail of a file.
    * @param context The context to use
    * @param fileDocument The file you wish to delete.
    */
  def deleteFile(context:IContext, fileDocument: IDravivoObject)
}
