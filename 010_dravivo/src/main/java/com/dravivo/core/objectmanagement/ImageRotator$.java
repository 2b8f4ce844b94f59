/*
 * Applies a JPEG's EXIF orientation to a decoded image and overwrites the image file with the
 * corrected version. rotate reads the file's metadata, turns the orientation into an
 * AffineTransform and, when it is not 1, renders the transformed image onto a white opaque canvas,
 * writes that as JPEG back over the same file and returns it; otherwise it returns the input
 * image. The static initializer creates the one shared instance, which the constructor publishes
 * in MODULE$. Any exception raised inside rotate leaves it unchanged through sneakyThrow.
 */
package com.dravivo.core.objectmanagement;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.dravivo.LogNames;
import com.dravivo.core.component.ICore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.imageio.ImageIO;

import scala.Predef$;
import scala.collection.Seq;
import scala.collection.immutable.StringOps;

public final class ImageRotator$ {
  public static ImageRotator$ MODULE$;
  
  static {
    new ImageRotator$();
  }
  
  private ImageRotator$() {
    super();
    MODULE$ = this;
  }
  
  /**
   * The image must be the decoded content of file, since the transform uses width and height read
   * from that file's JPEG header.
   */
  public BufferedImage rotate(final ICore core, final BufferedImage image, final File file) {
    try {
      ImageRotator.ImageInformation imageInformation = readImageInformation(core, file);
      BufferedImage result;
      if (((imageInformation != null) && (imageInformation.orientation() != 1))) {
        AffineTransform rotateByExif = getExifTransformation(core, imageInformation);
        AffineTransformOp op = new AffineTransformOp(rotateByExif, AffineTransformOp.TYPE_BICUBIC);
        ColorModel colorModel = null;
        // Grey images keep their colour model so the destination stays single-channel; null lets
        // the op choose a compatible model.
        if ((image.getType() == BufferedImage.TYPE_BYTE_GRAY)) {
          colorModel = image.getColorModel();
        }
        // The destination is sized from the transformed bounds: a 4000x3000 image with orientation
        // 6 gives a 3000x4000 destination.
        BufferedImage imageInverted = op.createCompatibleDestImage(image, colorModel);
        Graphics2D g = imageInverted.createGraphics();
        g.setBackground(Color.WHITE);
        // Cleared to white before filtering, so any pixels the transform leaves uncovered are
        // white.
        g.clearRect(0, 0, imageInverted.getWidth(), imageInverted.getHeight());
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        BufferedImage rotatedImage = op.filter(image, imageInverted);
        // Opening truncates the file before any JPEG bytes exist; the stream is closed only by the
        // finally around the write.
        FileOutputStream outputStream = AccessController.doPrivileged(openFileOutputStream(file));
        BufferedOutputStream out = new BufferedOutputStream(outputStream);
        // Redrawn onto an opaque RGB canvas so the JPEG writer receives no alpha channel.
        BufferedImage thumbnail = new BufferedImage(imageInverted.getWidth(), imageInverted.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = thumbnail.createGraphics();
        graphics.setColor(java.awt.Color.white);
        graphics.fillRect(0, 0, imageInverted.getWidth(), imageInverted.getHeight());
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(rotatedImage, 0, 0, imageInverted.getWidth(), imageInverted.getHeight(), null);
        try {
          ImageIO.write(thumbnail, "jpg", out);
        } finally {
          out.close();
        }
        result = thumbnail;
      } else {
        result = image;
      }
      return result;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  private PrivilegedExceptionAction<FileOutputStream> openFileOutputStream(final File file) {
    return new ImageRotator$$anon$1(file);
  }
  
  /**
   * Returns null when the format is not recognised or has no JPEG directory (a TIFF, for one), so
   * no rotation happens. A missing or unreadable orientation tag counts as 1. Width and height come
   * from the JPEG header, so they describe the stored, unrotated image.
   */
  private ImageRotator.ImageInformation readImageInformation(final ICore core, final File file) throws IOException {
    Metadata metadata;
    try {
      // An unrecognised format becomes null metadata here, while an IOException still propagates.
      metadata = ImageMetadataReader.readMetadata(file);
    } catch (ImageProcessingException e) {
      metadata = null;
    }
    Metadata foundMetadata = metadata;
    ImageRotator.ImageInformation foundImageInformation;
    if ((foundMetadata == null)) {
      foundImageInformation = null;
    } else {
      ExifIFD0Directory exifIFD0Directory = (ExifIFD0Directory) foundMetadata.getDirectory(ExifIFD0Directory.class);
      JpegDirectory jpegDirectory = (JpegDirectory) foundMetadata.getDirectory(JpegDirectory.class);
      if ((jpegDirectory == null)) {
        return null;
      }
      int tagOrientation;
      try {
        tagOrientation = ((exifIFD0Directory != null) && exifIFD0Directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
            ? exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION) : 1;
      } catch (final MetadataException e) {
        core.getLogger(LogNames.IMAGE_ROTATION).warn("Could not get orientation", e);
        tagOrientation = 1;
      }
      int orientation;
      orientation = tagOrientation;
      foundImageInformation = new ImageRotator.ImageInformation(orientation, jpegDirectory.getImageWidth(), jpegDirectory.getImageHeight());
    }
    return foundImageInformation;
  }
  
  /**
   * Builds the transform from stored pixels to display orientation. Each call composes so the last
   * one applies to points first: for 6, rotating by pi/2 sends (x, y) to (-y, x), then translating
   * by height shifts x into 0..height, so a 4000x3000 image maps onto 3000 wide by 4000 tall.
   */
  private AffineTransform getExifTransformation(final ICore core, final ImageRotator.ImageInformation imageInformation) {
    AffineTransform t = new AffineTransform();
    int orientation = imageInformation.orientation();
    switch (orientation) {
      case 8:
        t.translate(0, imageInformation.width());
        t.rotate(((3 * Math.PI) / 2));
        break;
      case 6:
        t.translate(imageInformation.height(), 0);
        t.rotate((Math.PI / 2));
        break;
      case 3:
        t.translate(imageInformation.width(), imageInformation.height());
        t.rotate(Math.PI);
        break;
      // Mirror cases: for 2, x is first shifted by -width and then negated, mapping 0..width onto
      // width..0; case 4 does the same on y.
      case 2:
        t.scale(-1, 1);
        t.translate((-imageInformation.width()), 0);
        break;
      case 4:
        t.scale(1, -1);
        t.translate(0, (-imageInformation.height()));
        break;
      case 7:
        t.scale(-1, 1);
        t.translate((-imageInformation.height()), 0);
        t.translate(0, imageInformation.width());
        t.rotate(((3 * Math.PI) / 2));
        break;
      case 5:
        t.rotate((((-Math.PI) / 2) * 1));
        t.scale(-1, 1);
        break;
      case 1:
        break;
      default:
        // An unknown value yields the identity, yet rotate still rewrites the file as JPEG because
        // the orientation is not 1.
        core.getLogger(LogNames.IMAGE_ROTATION).warn(new StringOps(Predef$.MODULE$.augmentString("Found unknown orientation \'%s\'"))
            .format((Seq) Predef$.MODULE$.genericWrapArray(new Object[] {Integer.valueOf(orientation)})));
    }
    return t;
  }
  
  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the throwable escapes untouched; the
    // RuntimeException return type only allows callers to write throw sneakyThrow(t), and no value
    // is ever returned.
    throw (T) thrown;
  }
}
