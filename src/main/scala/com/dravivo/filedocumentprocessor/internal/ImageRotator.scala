package com.dravivo.filedocumentprocessor.internal

import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.AffineTransformOp
import java.awt.image.BufferedImage
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.{AccessController, PrivilegedExceptionAction}
import javax.imageio.ImageIO

import scala.annotation.switch

import com.drew.imaging.{ImageProcessingException, ImageMetadataReader}
import com.drew.metadata.MetadataException
import com.drew.metadata.exif.ExifIFD0Directory
import com.drew.metadata.jpeg.JpegDirectory
import com.dravivo.core.component.ICore
import com.dravivo.core.log.LogManagerConstants

/**
 * Rotates an image according to the exif information.
 */
object ImageRotator {
  case class ImageInformation(orientation: Int, width: Int, height: Int)
  def rotate(core: ICore, image: BufferedImage, imageFile: File): BufferedImage = {
    val imageInfo = readImageInformation(core, imageFile)
    // Unreadable metadata (null) or orientation 1 returns the input unchanged, and the file on
    // disk is not rewritten.
    if (imageInfo == null || imageInfo.orientation == 1) {
      // No rotation required
      return image
    }

    val transform = getExifTransformation(core, imageInfo)
    val op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC)
    // Depending if we have a CM, we need to create a different destination image.
    // ColorModel is not used when creating a compatible image...
    val colorModel = if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) image.getColorModel else null
    // For non-gray images this passes null, so the destination gets the default model for the
    // source.
    val destinationImage = op.createCompatibleDestImage(image, colorModel)
    val destinationGraphics = destinationImage.createGraphics
    destinationGraphics.setBackground(Color.WHITE)
    // Clearing to white keeps destination pixels that no source pixel lands on white.
    destinationGraphics.clearRect(0, 0, destinationImage.getWidth, destinationImage.getHeight)
    destinationGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)

    val fixedImage = op.filter(image, destinationImage)

    // Opening the stream truncates imageFile, so its original bytes are gone from here on.
    val fileOutputStream = AccessController.doPrivileged[FileOutputStream](openFileOutputStream(imageFile))

    val out = new BufferedOutputStream(fileOutputStream)

    // Create a copy with type RGB and write that copy.
    val rotatedImage = new BufferedImage(destinationImage.getWidth, destinationImage.getHeight, BufferedImage.TYPE_INT_RGB)
    val rotatedGraphics = rotatedImage.createGraphics
    rotatedGraphics.setColor(Color.white)
    rotatedGraphics.fillRect(0, 0, destinationImage.getWidth, destinationImage.getHeight)
    rotatedGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    rotatedGraphics.drawImage(fixedImage, 0, 0, destinationImage.getWidth(), destinationImage.getHeight(), null)
    // Write back over the original file
    try ImageIO.write(rotatedImage, "jpg", out)
    finally out.close()
    return rotatedImage
  }

  private def openFileOutputStream(file: File): PrivilegedExceptionAction[FileOutputStream] =
    new PrivilegedExceptionAction[FileOutputStream] {
      override def run(): FileOutputStream = new FileOutputStream(file)
    }

  /**
   * Returns null when the reader throws ImageProcessingException, yields no metadata or finds no
   * JPEG directory (a TIFF, for one). A missing or unreadable orientation tag leaves orientation at 1.
   */
  private def readImageInformation(core: ICore, imageFile: File): ImageInformation = {
    var metadata: com.drew.metadata.Metadata = null
    try {
      metadata = ImageMetadataReader.readMetadata(imageFile)
    } catch {
      case e: ImageProcessingException => {
        return null
      }
    }
    if (metadata == null) {
      return null
    }
    val exifDirectory = metadata.getDirectory(classOf[ExifIFD0Directory])
    val jpegDirectory = metadata.getDirectory(classOf[JpegDirectory])
    if (jpegDirectory == null) {
      return null
    }
    var orientation = 1
    try {
      if (exifDirectory != null && exifDirectory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
        orientation = exifDirectory.getInt(ExifIFD0Directory.TAG_ORIENTATION)
      }
    } catch {
      case me: MetadataException => {
        core.getLogger(LogManagerConstants.CORE).warn("Could not get orientation", me)
      }
    }

    // Dimensions are taken from the JPEG directory, not from the EXIF data.
    ImageInformation(orientation, jpegDirectory.getImageWidth, jpegDirectory.getImageHeight)
  }

  /**
   * Maps EXIF orientations 1 to 8 to a transform. Case 6 with width 400 and height 300 sends (x,
   * y) to (300 - y, x): (0, 0) goes to (300, 0), and the output is 300 wide and 400 tall.
   */
  private def getExifTransformation(core: ICore, info: ImageInformation): AffineTransform = {
    val t = new AffineTransform()
    (info.orientation: @switch) match {
      case 1 =>
      // All ok
      case 2 =>
        // Flip X
        t.scale(-1.0, 1.0)
        t.translate(-info.width, 0)
      case 3 =>
        // PI rotation
        t.translate(info.width, info.height)
        t.rotate(Math.PI)
      case 4 =>
        // Flip Y
        t.scale(1.0, -1.0)
        t.translate(0, -info.height)
      case 5 =>
        // - PI/2 and Flip X
        t.rotate(-Math.PI / 2)
        t.scale(-1.0, 1.0)
      case 6 =>
        // PI/2 and translate by height
        t.translate(info.height, 0)
        t.rotate(Math.PI / 2)
      case 7 =>
        // 3PI/2 and Flip X
        t.scale(-1.0, 1.0)
        t.translate(-info.height, 0)
        t.translate(0, info.width)
        t.rotate(3 * Math.PI / 2)
      case 8 =>
        // 3PI/2
        t.translate(0, info.width)
        t.rotate(3 * Math.PI / 2)
      // `default` is a variable pattern, so it matches any other value. The result is a logged
      // warning and the identity transform.
      case default =>
        core.getLogger(LogManagerConstants.CORE).warn("Found unknown orientation '%s'".format(info.orientation))
    }
    return t
  }
}
