/*
 * Stores and serves file contents through a FileStore and keeps at most one thumbnail object per
 * image in use. Storing an image copies the upload to a temp file, decodes and rotates it, then
 * writes the temp file's bytes as the image contents. It then deletes any old thumbnail and, if
 * the size limits require it, writes a scaled JPEG thumbnail linked through
 * System.Thumbnail_Image. Thumbnails are found with an XPath query run in the sudo context. Image
 * and thumbnail contents are both written through writeFile, and local file access runs inside
 * AccessController.doPrivileged actions.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.InvalidImageException;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.util.classloading.Runner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class FileProcessor {
    private final LocalComponent component;
    private final FileStore fileStore;

    public FileProcessor(LocalComponent component, FileStore fileStore) {
        this.component = component;
        this.fileStore = fileStore;
    }

    public InputStream getFileDocument(IContext context, IDravivoObject mxobj) {
        return fileStore.getFileDocument(context, mxobj);
    }

    /**
     * When a thumbnail is requested but none exists, this throws, whereas getImageFileLength
     * returns 0 in the same case.
     */
    public InputStream getImage(IContext context, IDravivoObject image,
            boolean thumbnail) {
        IDravivoObject requestedImage = image;
        if (thumbnail) {
            requestedImage = getThumbnailForImage(context, image);
            if (requestedImage == null) {
                throw new DravivoRuntimeException("Thumbnail not found for image " + image.getId());
            }
        }

        return getFileDocument(context, requestedImage);
    }

    private IDravivoObject getThumbnailForImage(IContext context,
            IDravivoObject image) {
        // For image id 42 this builds //System.Thumbnail[System.Thumbnail_Image=42], which matches
        // the thumbnails whose association points at that image.
        String xpath = String.format("//%s[%s=%s]",
                "System.Thumbnail",
                "System.Thumbnail_Image",
                image.getId().toLong());

        final IDravivoObject thumbnail;
        try {
            List<IDravivoObject> thumbnails = component.core()
                    .retrieveXPathQuery(context.getSudoContext(), xpath);
            if (!thumbnails.isEmpty()) {
                // Only the first result is used; any further thumbnails found for the same image
                // are ignored here.
                thumbnail = thumbnails.get(0);
            } else {
                thumbnail = null;

                ILogNode log = component.core().getLogger("Core");
                String message = "FileDataStore:: Thumbnail not found for image "
                        + image.getId();
                // A missing thumbnail is not an error here, so it is logged only at debug level
                // and null is returned for the caller to handle.
                if (log.isDebugEnabled()) {
                    log.debug(message);
                }
            }
            return thumbnail;
        } catch (CoreException e) {
            throw new DravivoRuntimeException(
                    "FileDataStore:: Failed retrieving thumbnail for image "
                            + image.getId() + " using xpath " + xpath, e);
        }
    }

    public long getFileDocumentFileLength(IContext context, IDravivoObject mxobj) {
        return fileStore.getContentLength(context, mxobj);
    }

    public long getImageFileLength(IContext context, IDravivoObject image,
            boolean thumbnail) {
        IDravivoObject requestedImage = image;
        if (thumbnail) {
            requestedImage = getThumbnailForImage(context, image);
        }

        // A missing thumbnail gives 0 instead of an exception.
        return requestedImage == null ? 0 :
                getFileDocumentFileLength(context, requestedImage);
    }

    public void storeFileDocument(IContext context, IDravivoObject mxobj,
            InputStream inputstream) {
        try {
            // The contents are written before the commit, so that commit also stores the
            // HasContents and changedDate values that writeFile sets.
            writeFile(context, mxobj, inputstream);
            component.core().commit(context, mxobj);
        } catch (CoreException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    public void storeImage(final IContext context, final IDravivoObject imageObj,
            InputStream inputStream, final int maxWidth, final int maxHeight) {
        // The upload is copied to a temp file first because it has to be read twice: once to
        // decode it and once to write the stored bytes.
        final File tempImageFile = copyImageToTempFile(inputStream);
        try {
            // Decoding and rotation run through Runner with this class's class loader. The decoded
            // image is used only for the thumbnail, while the stored file is read again from the
            // temp file.
            final BufferedImage bufferedImage = new Runner<BufferedImage>() {
                @Override
                protected BufferedImage execute() throws Exception {
                    BufferedImage image = checkImageValidity(context, imageObj, tempImageFile);
                    return ImageRotator.rotate(component.core(), image, tempImageFile);
                }
            }.doRunUsingClassLoaderOf(getClass());

            // The image is stored and committed first, then the old thumbnail is deleted, then a
            // new one is written. If writeThumbnail throws, the image stays stored with no
            // thumbnail.
            writeImage(context, imageObj, tempImageFile);
            IDravivoObject oldThumbnail = getThumbnailForImage(context, imageObj);
            if (oldThumbnail != null) {
                component.core().delete(context.getSudoContext(), new IDravivoObject[]{oldThumbnail});
            }
            // No thumbnail is created when both limits are 0 or the image already fits within
            // them.
            writeThumbnail(context, imageObj.getId(), bufferedImage, maxWidth, maxHeight);
        } finally {
            // The delete runs on both success and failure, and its boolean result is ignored.
            AccessController.doPrivileged((PrivilegedAction<Boolean>) tempImageFile::delete);
        }
    }

    /**
     * Writes the actual image to the storage location.
     */
    private void writeImage(IContext context, final IDravivoObject imageObj,
            File tempImage) {
        try (InputStream rotatedImage = AccessController.doPrivileged(openFileInputStream(tempImage))) {
            writeFile(context, imageObj, rotatedImage);
            component.core().commit(context, imageObj);
        } catch (IOException | CoreException | PrivilegedActionException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    /**
     * Writes the contents of image to the file store.
     */
    @SuppressWarnings("deprecation")
    private void writeFile(IContext context, IDravivoObject imageObj,
            InputStream inputStream) {

        ((DravivoObjectMember) imageObj.getMember(context, "Contents"))
                .setState(IDravivoObjectMember.MemberState.UNCHANGED);

        // Contents is set to UNCHANGED before the bytes go to the store. HasContents and
        // changedDate are then set in the sudo context, and the caller must commit the object.
        fileStore.writeFile(context, imageObj, inputStream);

        // Set 'HasContents' to true
        imageObj.setValue(context.getSudoContext(), "HasContents", true);
        if (imageObj.hasChangedDateAttribute()) {
            imageObj.setValue(context.getSudoContext(), "changedDate",
                    new Date());
        }
    }

    private File copyImageToTempFile(InputStream inputStream) {
        try {
            File tempImage = AccessController.doPrivileged(createTempFile());
            try (FileOutputStream tempOut = AccessController.doPrivileged(openFileOutputStream(tempImage))) {
                // IOUtils.copy does not close inputStream, so closing it stays with the caller;
                // tempOut is closed by the try.
                copy(inputStream, tempOut);
            }
            return tempImage;
        } catch (PrivilegedActionException | IOException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    private BufferedImage checkImageValidity(IContext context, IDravivoObject imageObject, File tempImage) {
        BufferedImage bufferedImage;
        String name = (String) imageObject.getValue(context, "Name");
        try (InputStream originalImage = AccessController.doPrivileged(openFileInputStream(tempImage))) {
            // ImageIO.read returns null when no installed reader recognises the data, and that
            // case is handled below; only read failures reach the catch.
            bufferedImage = ImageIO.read(originalImage);
        } catch (IOException | PrivilegedActionException e) {
            final ILogNode log = component.core().getLogger("Core");
            final String message = "FileDataStore:: writeThumbnail: Unable to read original image '" + name + "'";
            log.error(message, e);
            throw new UserException(UserException.ExceptionCategory.Custom, "Image type of '" + name + "' is not supported");
        }
        if (bufferedImage == null) {
            // Data that no reader can decode raises InvalidImageException carrying the image's
            // Name, which is different from the UserException thrown for I/O failures.
            throw new InvalidImageException("" + imageObject.getValue(context, "Name"));
        }
        return bufferedImage;
    }

    private void copy(InputStream in, FileOutputStream out) throws IOException {
        IOUtils.copy(in, out);
    }

    /**
     * Creates and writes a resized copy of the original image to the
     * file store.
     */
    private void writeThumbnail(IContext context, IDravivoIdentifier imageID,
            BufferedImage bufferedImage, int maxWidth, int maxHeight) {

        int originalWidth = bufferedImage.getWidth(null);
        int originalHeight = bufferedImage.getHeight(null);

        if (!imageNeedsResizing(maxWidth, maxHeight, originalWidth,
                originalHeight)) {
            return;
        }
        IContext sudoContext = context.getSudoContext();
        // The thumbnail is created, linked to the image and committed in the sudo context,
        // whatever the caller's own context is.
        IDravivoObject thumbnail = component.core().instantiate(sudoContext, "System.Thumbnail");
        thumbnail.setValue(sudoContext, "System.Thumbnail_Image", imageID);
        try (InputStream thumbnailData = resizeImage(maxWidth, maxHeight, bufferedImage, originalWidth, originalHeight)) {
            writeFile(context, thumbnail, thumbnailData);
            component.core().commit(sudoContext, thumbnail);
        } catch (IOException | CoreException e) {
            throw new DravivoRuntimeException("FileDataStore:: Error creating thumbnail for image '" + imageID + "'",
                    e);
        }
    }

    private boolean imageNeedsResizing(int maxWidth, int maxHeight,
            int originalWidth, int originalHeight) {
        // A zero limit means that side is derived from the aspect ratio. For a 400x200 image with
        // maxWidth 0 and maxHeight 100, maxWidth becomes round(400/200*100) = 200, and since the
        // height 200 exceeds 100 the image needs resizing.
        if (maxWidth == 0 && maxHeight == 0) {
            return false;
        }
        if (maxWidth == 0) {
            maxWidth = (int) Math.round((double) originalWidth / (double) originalHeight * (double) maxHeight);
        } else if (maxHeight == 0) {
            maxHeight = (int) Math.round((double) originalHeight / (double) originalWidth * (double) maxWidth);
        }
        return ((originalHeight > maxHeight) || (originalWidth > maxWidth));
    }

    private InputStream resizeImage(int maxWidth, int maxHeight,
            BufferedImage bufferedImage, int originalWidth, int originalHeight)
            throws IOException {
        BufferedImage resizedImage = getResizedImage(maxWidth, maxHeight,
                bufferedImage, originalWidth, originalHeight);
        return toInputStream(resizedImage);
    }

    private BufferedImage getResizedImage(int maxWidth, int maxHeight, BufferedImage bufferedImage, double originalWidth,
            double originalHeight) {

        // A zero limit is replaced by the proportional size, as in imageNeedsResizing.
        if (maxWidth == 0) {
            maxWidth = (int) Math.round(originalWidth / originalHeight * (double) maxHeight);
        } else if (maxHeight == 0) {
            maxHeight = (int) Math.round(originalHeight / originalWidth * (double) maxWidth);
        }
        int newHeight = maxHeight;
        int newWidth = maxWidth;
        // For an 800x400 original with limits of 200x200, maxRatio is 1.0 and ratio is 2.0, so
        // newHeight = (int)(200/2.0) = 100 and the thumbnail is 200x100. A taller image keeps
        // maxHeight and scales its width instead.
        double maxRatio = (double) maxWidth / (double) maxHeight;
        double ratio = originalWidth / originalHeight;

        if (maxRatio < ratio) {
            newHeight = (int) (maxWidth / ratio);
        } else {
            newWidth = (int) (maxHeight * ratio);
        }

        // Truncation can give 0 for very thin images: a 1000x1 image with limits of 100x100 gets
        // height (int)(100/1000.0) = 0. BufferedImage rejects a zero size, so the value is raised
        // to 1.
        if (newWidth == 0) {
            newWidth = 1;
        }
        if (newHeight == 0) {
            newHeight = 1;
        }
        BufferedImage resizedBufferedImage = new BufferedImage(newWidth, newHeight,
                BufferedImage.TYPE_INT_RGB);

        Graphics2D g = resizedBufferedImage.createGraphics();
        // TYPE_INT_RGB has no alpha channel, and this white fill shows through any transparent
        // parts of the source, so those areas come out white.
        g.setColor(Color.white);
        g.fillRect(0, 0, newWidth, newHeight);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(bufferedImage, 0, 0, newWidth, newHeight, null);
        return resizedBufferedImage;
    }

    private InputStream toInputStream(BufferedImage image) throws IOException {
        // Exposes the internal buffer to avoid copying it
        ByteArrayOutputStream outStream = new ByteArrayOutputStream() {
            @Override
            public synchronized byte[] toByteArray() {
                return this.buf;
            }
        };
        // The thumbnail is always encoded as JPEG, whatever format the source image had.
        ImageIO.write(image, "jpg", outStream);
        // size() limits the stream to the bytes actually written, because the exposed buffer is
        // usually longer than the data.
        return new ByteArrayInputStream(outStream.toByteArray(), 0, outStream.size());
    }

    public void deleteFile(IContext context, IDravivoObject mxobj) {
        IDravivoObject thumb = getThumbnailForImage(context, mxobj);
        // The thumbnail is looked up for every object, but deleted only when
        // isSubClassOf("System.Image", type) holds for the object's type.
        if (component.core().isSubClassOf("System.Image", mxobj.getType())
                && thumb != null) {
            component.core().delete(context.getSudoContext(), new IDravivoObject[]{thumb});
        }

        fileStore.deleteFile(context, mxobj);
    }

    /**
     * Each of these factories only wraps a constructor so that it can run inside
     * AccessController.doPrivileged, where a checked IOException comes back wrapped in a
     * PrivilegedActionException.
     */
    private PrivilegedExceptionAction<FileInputStream> openFileInputStream(File tempImage) {
        return new PrivilegedExceptionAction<FileInputStream>() {
            @Override
            public FileInputStream run() throws IOException {
                return new FileInputStream(tempImage);
            }
        };
    }

    private PrivilegedExceptionAction<FileOutputStream> openFileOutputStream(File file) {
        return new PrivilegedExceptionAction<FileOutputStream>() {
            @Override
            public FileOutputStream run() throws FileNotFoundException {
                return new FileOutputStream(file);
            }
        };
    }

    private PrivilegedExceptionAction<File> createTempFile() {
        return new PrivilegedExceptionAction<File>() {
            @Override
            public File run() throws IOException {
                // The file is deleted after use, not kept on the delete-on-exit list.
                File tempImage = File.createTempFile("img", "tmp", component.runtime().getConfiguration().getTempPath());
                return tempImage;
            }
        };
    }
}
