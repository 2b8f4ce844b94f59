/*
 * Stores and serves the contents of file documents and images through a StorageService, keeping
 * each image's thumbnail as a separate System.Thumbnail object found by an XPath lookup on
 * System.Thumbnail_Image. Storing an image copies the upload into a temp file and decodes and
 * rotates it first, so undecodable input is rejected before anything is written. It then writes
 * and commits the original, deletes any old thumbnail and writes a new JPEG thumbnail when the
 * image exceeds the requested bounds. Reads with thumbnail set fall back to the original when no
 * thumbnail object exists.
 */
package com.dravivo.storage.internal;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
import com.dravivo.core.objectmanagement.member.InvalidImageException;
import com.dravivo.logging.ILogNode;
import com.dravivo.storage.FileDocumentProcessor;
import com.dravivo.storage.StorageService;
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
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class FileDocumentProcessorImpl
implements FileDocumentProcessor {
    /**
     * Gives access to the core for queries, commits, deletes, logging and the runtime
     * configuration.
     */
    private final LocalComponent component;
    /**
     * Holds the actual bytes; this class only adds the metadata around its reads, writes and
     * deletes.
     */
    private final StorageService fileStore;

    public FileDocumentProcessorImpl(LocalComponent component, StorageService fileStore) {
        this.component = component;
        this.fileStore = fileStore;
    }

    @Override
    public InputStream getFileDocument(IContext context, IDravivoObject fileDocument) {
        return this.fileStore.getFileDocument(context, fileDocument);
    }

    @Override
    public InputStream getImage(IContext context, IDravivoObject image, boolean thumbnail) {
        IDravivoObject doc = image;
        if (thumbnail) {
            // A null result here means no thumbnail exists, for example because the image already
            // fit the thumbnail bounds when stored.
            doc = this.getThumbnailForImage(context, image);
            if (doc == null) {
                return this.getFileDocument(context, image);
            }
        }
        return this.getFileDocument(context, doc);
    }

    private IDravivoObject getThumbnailForImage(IContext context, IDravivoObject image) {
        // For an image with id 42 this yields //System.Thumbnail[System.Thumbnail_Image=42].
        String xpath = String.format("//%s[%s=%s]", "System.Thumbnail", "System.Thumbnail_Image", image.getId().toLong());
        try {
            // The query runs under the sudo context, so the lookup does not depend on the caller's
            // read rights on thumbnails.
            List<IDravivoObject> resultList = this.component.core().retrieveXPathQuery(context.getSudoContext(), xpath);
            IDravivoObject result = null;
            if (!resultList.isEmpty()) {
                // Only the first match is used; storeImage deletes the old thumbnail before
                // writing a new one, so this lookup finds the current one.
                result = resultList.get(0);
            } else {
                ILogNode logger = this.component.core().getLogger("Core");
                if (logger.isDebugEnabled()) {
                    logger.debug("FileDataStore:: Thumbnail not found for image " + image.getId());
                }
            }
            return result;
        }
        catch (CoreException e) {
            throw new DravivoRuntimeException("FileDataStore:: Failed retrieving thumbnail for image " + image.getId() + " using xpath " + xpath, e);
        }
    }

    @Override
    public long getFileDocumentFileLength(IContext context, IDravivoObject fileDocument) {
        return this.fileStore.getContentLength(context, fileDocument);
    }

    @Override
    public long getImageFileLength(IContext context, IDravivoObject image, boolean thumbnail) {
        IDravivoObject obj = image;
        if (thumbnail) {
            obj = this.getThumbnailForImage(context, image);
            // A missing thumbnail gives the original image's length, as getImage falls back to it.
            if (obj == null) {
                obj = image;
            }
        }
        return obj == null ? 0 : this.getFileDocumentFileLength(context, obj);
    }

    @Override
    public void storeFileDocument(IContext context, IDravivoObject fileDocument, InputStream inputStream) {
        try {
            this.writeFile(context, fileDocument, inputStream);
            // The contents are written before the commit, so the committed object already carries
            // the UUID, Name, HasContents and changedDate values that writeFile sets.
            this.component.core().commit(context, fileDocument);
        }
        catch (CoreException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    @Override
    public void storeImage(IContext context, IDravivoObject image, InputStream inputStream, final Integer thumbnailWidth, final Integer thumbnailHeight) {
        // The upload is copied to disk because it is read twice: once to decode and validate it
        // and once to store the original bytes.
        final File tempImageFile = this.copyImageToTempFile(inputStream);
        try {
            // Decoding and rotation run before any write, so an input that ImageIO cannot read
            // throws here and leaves the stored image and its old thumbnail untouched.
            BufferedImage thumbnail = new Runner<BufferedImage>(){

                @Override
                protected BufferedImage execute() throws Exception {
                    BufferedImage thumbnail = FileDocumentProcessorImpl.this.checkImageValidity(context, image, tempImageFile);
                    return ImageRotator.rotate(FileDocumentProcessorImpl.this.component.core(), thumbnail, tempImageFile);
                }
            }.doRunUsingClassLoaderOf(this.getClass());
            // From here on the image is valid, and the original file bytes, not the rotated copy,
            // are what get stored.
            this.writeImage(context, image, tempImageFile);
            IDravivoObject oldThumbnail = this.getThumbnailForImage(context, image);
            if (oldThumbnail != null) {
                this.component.core().delete(context.getSudoContext(), oldThumbnail);
            }
            // The Integer bounds are unboxed to int here, so callers must pass non-null values;
            // zero means "derive from the other side".
            this.writeThumbnail(context, image.getId(), thumbnail, thumbnailWidth, thumbnailHeight);
        }
        finally {
            // Runs on success and on failure, so each store removes its own temp file.
            tempImageFile.delete();
        }
    }

    private void writeImage(IContext context, IDravivoObject image, File tempImageFile) {
        // The stream is opened as a privileged action, and try-with-resources closes it before the
        // commit's exceptions are wrapped.
        try (FileInputStream imageFileInputStream = AccessController.doPrivileged(this.openFileInputStream(tempImageFile));){
            this.writeFile(context, image, imageFileInputStream);
            this.component.core().commit(context, image);
        }
        catch (IOException | CoreException | PrivilegedActionException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    private void writeFile(IContext context, IDravivoObject fileDocument, InputStream inputStream) {
        ((DravivoObjectMember)fileDocument.getMember(context, "Contents")).setState(IDravivoObjectMember.MemberState.UNCHANGED);
        // A missing or empty __UUID__ gets a fresh random UUID, and the same value becomes the
        // Name when none is set, so both are filled before the store writes the bytes.
        String identifier = (String)fileDocument.getValue(context.getSudoContext(), "__UUID__");
        if (identifier == null || identifier.isEmpty()) {
            identifier = UUID.randomUUID().toString();
            fileDocument.setValue(context.getSudoContext(), "__UUID__", identifier);
        }
        String name = (String)fileDocument.getValue(context.getSudoContext(), "Name");
        if (name == null || name.isEmpty()) {
            fileDocument.setValue(context.getSudoContext(), "Name", identifier);
        }
        this.fileStore.writeFile(context, fileDocument, inputStream);
        // These values are set after the store call, so if writeFile in the store throws,
        // HasContents and changedDate stay as they were.
        fileDocument.setValue(context.getSudoContext(), "HasContents", true);
        if (fileDocument.hasChangedDateAttribute()) {
            fileDocument.setValue(context.getSudoContext(), "changedDate", new Date());
        }
    }

    private File copyImageToTempFile(InputStream inputStream) {
        try {
            File tempImageFile = AccessController.doPrivileged(this.createTempFile());
            try (FileOutputStream fos = AccessController.doPrivileged(this.openFileOutputStream(tempImageFile))) {
                // If the copy fails, the partial temp file is deleted before the error is rethrown
                // and wrapped below.
                this.copy(inputStream, fos);
            }
            catch (PrivilegedActionException | IOException e) {
                tempImageFile.delete();
                throw e;
            }
            return tempImageFile;
        }
        catch (PrivilegedActionException | IOException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    private BufferedImage checkImageValidity(IContext context, IDravivoObject image, File tempImageFile) {
        BufferedImage thumbnail;
        String name = (String)image.getValue(context, "Name");
        try (InputStream input = AccessController.doPrivileged(this.openFileInputStream(tempImageFile));){
            // ImageIO.read returns null rather than throwing when no installed reader recognises
            // the format; that case is handled below.
            thumbnail = ImageIO.read(input);
        }
        catch (IOException | PrivilegedActionException e) {
            this.component.core().getLogger("Core").error("FileDataStore:: writeThumbnail: Unable to read original image '" + name + "'", e);
            // Read and stream-opening errors are logged in full but reach the user only as an
            // unsupported-type message naming the image.
            throw new UserException(UserException.ExceptionCategory.Custom, "Image type of '" + name + "' is not supported");
        }
        if (thumbnail == null) {
            throw new InvalidImageException("" + image.getValue(context, "Name"));
        }
        return thumbnail;
    }

    private void copy(InputStream input, FileOutputStream fos) throws IOException {
        IOUtils.copy(input, fos);
    }

    private void writeThumbnail(IContext context, IDravivoIdentifier imageId, BufferedImage image, int thumbnailWidth, int thumbnailHeight) {
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        if (this.imageNeedsResizing(thumbnailWidth, thumbnailHeight, imageWidth, imageHeight)) {
            IContext sysContext = context.getSudoContext();
            // The new thumbnail is created and linked to the image under the sudo context, and the
            // link is set before writeFile and the commit.
            IDravivoObject thumbnail = this.component.core().instantiate(sysContext, "System.Thumbnail");
            thumbnail.setValue(sysContext, "System.Thumbnail_Image", imageId);
            try (InputStream resized = this.resizeImage(thumbnailWidth, thumbnailHeight, image, imageWidth, imageHeight);){
                this.writeFile(context, thumbnail, resized);
                this.component.core().commit(sysContext, thumbnail);
            }
            catch (IOException | CoreException e) {
                throw new DravivoRuntimeException("FileDataStore:: Error creating thumbnail for image '" + imageId + "'", e);
            }
        }
    }

    private boolean imageNeedsResizing(int thumbnailWidth, int thumbnailHeight, int imageWidth, int imageHeight) {
        // Both bounds zero means no thumbnail is wanted, so none is created and thumbnail reads
        // return the original image.
        if (thumbnailWidth == 0 && thumbnailHeight == 0) {
            return false;
        }
        if (thumbnailWidth == 0) {
            // A zero bound is derived from the image's aspect ratio: for an 800x600 image with
            // height 150 the width becomes round(800/600*150) = 200; since 600 > 150 the image
            // needs resizing. A 100x80 image against 200x200 does not, so no thumbnail is made.
            thumbnailWidth = (int)Math.round((double)imageWidth / (double)imageHeight * (double)thumbnailHeight);
        } else if (thumbnailHeight == 0) {
            thumbnailHeight = (int)Math.round((double)imageHeight / (double)imageWidth * (double)thumbnailWidth);
        }
        return imageHeight > thumbnailHeight || imageWidth > thumbnailWidth;
    }

    private InputStream resizeImage(int thumbnailWidth, int thumbnailHeight, BufferedImage bufferedImage, int imageWidth, int imageHeight) throws IOException {
        BufferedImage resizedImage = this.getResizedImage(thumbnailWidth, thumbnailHeight, bufferedImage, imageWidth, imageHeight);
        return this.toInputStream(resizedImage);
    }

    private BufferedImage getResizedImage(int thumbnailWidth, int thumbnailHeight, BufferedImage bufferedImage, double imageWidth, double imageHeight) {
        if (thumbnailWidth == 0) {
            // Derives a zero bound the same way imageNeedsResizing does, so both methods work with
            // the same box.
            thumbnailWidth = (int)Math.round(imageWidth / imageHeight * (double)thumbnailHeight);
        } else if (thumbnailHeight == 0) {
            thumbnailHeight = (int)Math.round(imageHeight / imageWidth * (double)thumbnailWidth);
        }
        int height = thumbnailHeight;
        int width = thumbnailWidth;
        double bounding = (double)thumbnailWidth / (double)thumbnailHeight;
        double imageAspect = imageWidth / imageHeight;
        // The image is fitted inside the box while keeping its aspect ratio: for a 200x200 box and
        // an 800x600 image, bounding is 1.0 and imageAspect about 1.333, so width stays 200 and
        // height becomes (int)(200/1.333) = 150.
        if (bounding < imageAspect) {
            height = (int)((double)thumbnailWidth / imageAspect);
        } else {
            width = (int)((double)thumbnailHeight * imageAspect);
        }
        // Very wide or very tall images can truncate one side to 0, which BufferedImage rejects,
        // so each side is raised to at least 1 pixel.
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }
        BufferedImage thumbnail = new BufferedImage(width, height, 1);
        Graphics2D graphics2D = thumbnail.createGraphics();
        graphics2D.setColor(Color.white);
        // The white fill comes first, so any transparent areas of the source end up white in the
        // thumbnail.
        graphics2D.fillRect(0, 0, width, height);
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.drawImage(bufferedImage, 0, 0, width, height, null);
        return thumbnail;
    }

    private InputStream toInputStream(BufferedImage thumbnail) throws IOException {
        // exposes the internal buffer to avoid copying it
        ByteArrayOutputStream os = new ByteArrayOutputStream(){

            @Override
            public synchronized byte[] toByteArray() {
                return this.buf;
            }
        };
        ImageIO.write(thumbnail, "jpg", os);
        // The exposed buffer is usually larger than the bytes written, so the stream is limited to
        // os.size().
        return new ByteArrayInputStream(os.toByteArray(), 0, os.size());
    }

    @Override
    public void deleteFile(IContext context, IDravivoObject fileDocument) {
        IDravivoObject thumb = this.getThumbnailForImage(context, fileDocument);
        // The thumbnail lookup runs for every document, but a thumbnail is deleted only when the
        // core reports the document's type as a System.Image subclass.
        if (this.component.core().isSubClassOf("System.Image", fileDocument.getType()) && thumb != null) {
            this.component.core().delete(context.getSudoContext(), thumb);
        }
        this.fileStore.deleteFile(context, fileDocument);
    }

    /**
     * Wrapping the open in a PrivilegedExceptionAction lets doPrivileged run it with this code's
     * own permissions; checked errors come back as PrivilegedActionException.
     */
    private PrivilegedExceptionAction<FileInputStream> openFileInputStream(final File imageFile) {
        return new PrivilegedExceptionAction<FileInputStream>(){

            @Override
            public FileInputStream run() throws IOException {
                return new FileInputStream(imageFile);
            }
        };
    }

    private PrivilegedExceptionAction<FileOutputStream> openFileOutputStream(final File imageFile) {
        return new PrivilegedExceptionAction<FileOutputStream>(){

            @Override
            public FileOutputStream run() throws FileNotFoundException {
                return new FileOutputStream(imageFile);
            }
        };
    }

    private PrivilegedExceptionAction<File> createTempFile() {
        return new PrivilegedExceptionAction<File>(){

            @Override
            public File run() throws IOException {
                // The file is created in the runtime's configured temp path, with prefix img and
                // suffix tmp.
                File tempFile = File.createTempFile("img", "tmp", FileDocumentProcessorImpl.this.component.runtime().getConfiguration().getTempPath());
                // Temp files are removed after each store, not kept on the delete-on-exit list.
                return tempFile;
            }
        };
    }
}
