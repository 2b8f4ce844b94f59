/*
 * Stores and serves file and image contents for platform objects through a StorageService, linking
 * each object to its stored content by the key held in its __UUID__ attribute, with __FileName__
 * as the fallback. A write puts the new content in the store, deletes the old key, records the
 * key, size and flags on the object, and then the caller commits it. An image is first copied to a
 * temporary file, decoded and rotated, and stored. It then gets a JPEG thumbnail object when the
 * requested bounds are smaller than the image, and loses its thumbnail otherwise. Temporary-file
 * and stream operations run inside privileged actions.
 */
package com.dravivo.filedocumentprocessor.internal;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.ConfigurationImpl;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
import com.dravivo.core.CoreException;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.objectmanagement.member.InvalidImageException;
import com.dravivo.filedocumentprocessor.FileDocumentProcessor;
import com.dravivo.logging.ILogNode;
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
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class FileDocumentProcessorImpl implements FileDocumentProcessor {

    // "Injected" to access the runtime core!
    private final LocalComponent component;
    /**
     * Backing store for contents: the keys returned by store are written to __UUID__ and later
     * passed to retrieve, getContentLength and delete.
     */
    private final StorageService fileStore;
    /**
     * Read once in the constructor; supplies the temp directory for image uploads and the
     * orphan-cleaner settings.
     */
    private final Configuration config;

    public FileDocumentProcessorImpl(LocalComponent component, StorageService fileStore) {
        this.component = component;
        this.fileStore = fileStore;
        this.config = component.runtime().getConfiguration();

        // The && short-circuits, so the ConfigurationImpl cast only runs when cleaning is enabled.
        // The cleaner is scheduled only when the configured storage service is the local file
        // system one.
        if (config.isLocalFileSystemCleaningEnabled() &&
            "com.dravivo.storage.localfilesystem".equals(((ConfigurationImpl) config).getStorageService())) {
            OrphanFileCleanerObject$.MODULE$.getOrphanFileCleaner(component).schedule();
        }
    }

    @Override
    public InputStream getFileDocument(IContext context, IDravivoObject fileDocument) {
        // parseKey returns null when neither __UUID__ nor __FileName__ is set, and that null is
        // passed straight to retrieve.
        String key = parseKey(context, fileDocument);
        return fileStore.retrieve(key);
    }

    @Override
    public InputStream getImage(IContext context, IDravivoObject image, boolean thumbnail) {
        IDravivoObject imageToUse = image;
        // A thumbnail request falls back to the original image's content when no System.Thumbnail
        // object refers to the image.
        if (thumbnail) {
            imageToUse = getThumbnailForImage(context, image);

            if (imageToUse == null) {
                return getFileDocument(context, image);
            }
        }

        return getFileDocument(context, imageToUse);
    }

    private IDravivoObject getThumbnailForImage(IContext context, IDravivoObject image) {
        IDravivoObject thumbnailForImage = null;
        // For an image with id 42 this builds //System.Thumbnail[System.Thumbnail_Image=42],
        // matching thumbnails by the image's numeric id.
        String xpathConstraint = String.format("//%s[%s=%s]", "System.Thumbnail",
                "System.Thumbnail_Image", image.getId().toLong());

        try {
            // The query runs under a sudo clone, so the caller's access rights do not hide the
            // thumbnail. When several match, only the first is used.
            List<IDravivoObject> thumbnails = component.core().retrieveXPathQuery(context.createSudoClone(),
                    xpathConstraint);

            if (!thumbnails.isEmpty()) {
                thumbnailForImage = thumbnails.get(0);
            } else {
                ILogNode logger = this.component.core().getLogger("Core");
                if (logger.isDebugEnabled())
                    logger.debug("FileDataStore:: Thumbnail not found for image " + image.getId());
            }
        } catch (CoreException e) {
            // Query failures are rethrown unchecked, so a null result from this method means only
            // that no thumbnail exists.
            throw new DravivoRuntimeException("FileDataStore:: Failed retrieving thumbnail for image " + image.getId()
                    + " using xpath " + xpathConstraint, e);
        }
        return thumbnailForImage;

    }

    @Override
    public long getFileDocumentFileLength(IContext context, IDravivoObject spec) {
        return fileStore.getContentLength(parseKey(context, spec));
    }

    @Override
    public long getImageFileLength(IContext context, IDravivoObject img, boolean thumbnail) {
        IDravivoObject obj = img;
        if (thumbnail) {
            obj = getThumbnailForImage(context, img);
            // A missing thumbnail reports the original image's length, matching getImage.
            if (obj == null)
                obj = img;
        }
        return (obj == null) ? 0 : getFileDocumentFileLength(context, obj);
    }

    @Override
    public void storeFileDocument(IContext context, IDravivoObject spec, InputStream is) {
        // Contents are written before the commit so that the new key, size and HasContents flag
        // are persisted by that commit. By the time commit fails, the store already holds the new
        // content.
        try {
            writeFile(context, spec, is);
            this.component.core().commit(context, spec);
        } catch (CoreException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    @Override
    public void storeImage(final IContext context, final IDravivoObject image, final InputStream is, final Integer width,
            final Integer height) {

        // The upload is copied to a temp file because it is read twice: once decoded for
        // validation and the thumbnail, and once streamed raw into the store.
        File temp = copyImageToTempFile(is);
        storeImageInternal(context, image, width, height, temp);
    }

    /**
     * Takes ownership of temp, which is deleted in the finally block whether storing succeeds or
     * fails, so callers must not reuse it.
     */
    void storeImageInternal(final IContext context, final IDravivoObject image, final Integer width, final Integer height,
            final File temp) {
        try {
            // Decoding and rotation run through Runner with this class passed in. An undecodable
            // image throws here, before anything is stored, and the rotated result is what the
            // thumbnail is drawn from.
            BufferedImage loadedImage = new Runner<BufferedImage>() {
                @Override
                protected BufferedImage execute() throws Exception {
                    BufferedImage img = checkImageValidity(context, image, temp);
                    return ImageRotator.rotate(FileDocumentProcessorImpl.this.component.core(), img, temp);
                }
            }.doRunUsingClassLoaderOf(getClass());

            // The stored original is the temp file's raw bytes, not the rotated image.
            writeImage(context, image, temp);

            // width and height are unboxed to int here, so both must be non-null.
            writeThumbnail(context, image, loadedImage, width, height);
        } finally {
            AccessController.doPrivileged(deleteFile(temp));
        }
    }

    /**
     * Wraps File.delete in a privileged action and discards its boolean result.
     */
    private PrivilegedAction<?> deleteFile(final File file) {
        return new PrivilegedAction<Object>() {
            public Object run() {
                file.delete();
                return null;
            }
        };
    }

    private void writeImage(IContext context, IDravivoObject image, final File temp) {
        try (FileInputStream is = AccessController.doPrivileged(openFileInputStream(temp))) {
            writeFile(context, image, is);
            this.component.core().commit(context, image);
        } catch (IOException | CoreException | PrivilegedActionException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    /**
     * Stores the new content first and reads its length back from the store. The previous key is
     * deleted only after the new one exists, so a failing store call leaves the old content in
     * place. Nothing is committed here; callers commit afterwards.
     */
    private void writeFile(IContext context, IDravivoObject spec, InputStream is) {
        @SuppressWarnings("deprecation")
        DravivoObjectMember<?> member = (DravivoObjectMember<?>) spec.getMember(context, "Contents");
        // The Contents member is set to UNCHANGED before the attributes below are changed.
        member.setState(IDravivoObjectMember.MemberState.UNCHANGED);

        String oldKey = parseKey(context, spec);

        String key = fileStore.store(is);
        long length = fileStore.getContentLength(key);
        if (oldKey != null)
            fileStore.delete(oldKey);

        // The attribute writes use a sudo clone; changedDate is set only for entities that have
        // that attribute.
        IContext sudo = context.createSudoClone();
        spec.setValue(sudo, "__UUID__", key);
        spec.setValue(sudo, "HasContents", true);
        spec.setValue(sudo, "Size", length);

        if (spec.hasChangedDateAttribute()) {
            spec.setValue(sudo,  "changedDate", new Date());
        }
    }

    /**
     * __UUID__ takes precedence over __FileName__, which is converted with toString. Both are read
     * as sudo, and the result is null when both are unset.
     */
    protected String parseKey(IContext context, IDravivoObject spec) {
        String key = (String) spec.getValue(context.createSudoClone(), "__UUID__");
        if (key == null) {
            Object fileName = spec.getValue(context.createSudoClone(), "__FileName__");
            if (fileName != null) {
                key = fileName.toString();
            }
        }
        return key;
    }

    /**
     * The inner catch deletes the partly written temp file before rethrowing, and the outer catch
     * turns either failure into a DravivoRuntimeException. On success the output stream is already
     * closed and the caller owns the file.
     */
    private File copyImageToTempFile(final InputStream is) {
        try {
            File temp = AccessController.doPrivileged(createTempFile());
            try (FileOutputStream out = AccessController.doPrivileged(openFileOutputStream(temp))) {
                copy(is, out);
            } catch (PrivilegedActionException | IOException e) {
                AccessController.doPrivileged(deleteFile(temp));
                throw e;
            }
            return temp;
        } catch (PrivilegedActionException | IOException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    /**
     * I/O or privilege failures while reading are logged and reported as a UserException saying
     * the type is unsupported. ImageIO.read returns null when no installed reader recognises the
     * data; that case becomes an InvalidImageException carrying the image Name.
     */
    private BufferedImage checkImageValidity(IContext context, IDravivoObject image, final File temp) {
        String name = (String) image.getValue(context, "Name");
        BufferedImage loadedImage;
        try (InputStream stream = AccessController.doPrivileged(openFileInputStream(temp))) {
            loadedImage = ImageIO.read(stream);
        } catch (IOException | PrivilegedActionException e) {
            this.component.core().getLogger("Core").error(
                    "FileDataStore:: writeThumbnail: Unable to read original image '" + name + "'", e);
            throw new UserException(UserException.ExceptionCategory.Custom, "Image type of '" + name + "' is not supported");
        }
        if (loadedImage == null) {
            throw new InvalidImageException("" + image.getValue(context, "Name"));
        }
        return loadedImage;
    }

    private void copy(InputStream is, FileOutputStream out) throws IOException {
        IOUtils.copy(is, out);
    }

    /**
     * The sudo clone is used for instantiate and commit, while the thumbnail lookup and writeFile
     * receive the caller's context.
     */
    private void writeThumbnail(IContext c, IDravivoObject image, BufferedImage loadedImage, int width, int height) {
        // get dimensions
        int imgWidth = loadedImage.getWidth(null);
        int imgHeight = loadedImage.getHeight(null);

        // Only create thumbnail if the requested size is smaller than the actual image
        if (imageNeedsResizing(width, height, imgWidth, imgHeight)) {

            // since we own image, we can perform this operations as an sudo user
            IContext context = c.createSudoClone();
            IDravivoIdentifier id = image.getId();

            // An existing thumbnail is reused and its contents replaced, rather than a second one
            // being instantiated.
            IDravivoObject thumbnail = getThumbnailForImage(c, image);
            if (thumbnail == null) {
                // create missing thumbnail
                thumbnail = this.component.core().instantiate(context, "System.Thumbnail");
                // A new thumbnail is linked back to its image through the System.Thumbnail_Image
                // association, which is what getThumbnailForImage queries.
                thumbnail.setValue(context, "System.Thumbnail_Image", id);
            }

            // result image
            try (InputStream resized = resizeImage(width, height, loadedImage, imgWidth, imgHeight)) {
                // writeFile deletes the thumbnail's previous stored key before this commit records
                // the new one.
                writeFile(c, thumbnail, resized);
                this.component.core().commit(context, thumbnail);
            } catch (IOException | CoreException e) {
                throw new DravivoRuntimeException("FileDataStore:: Error creating thumbnail for image '" + id + "'", e);
            }
        } else {
            // An image that now fits keeps no thumbnail of its former contents.
            IDravivoObject thumbnail = getThumbnailForImage(c, image);
            if (thumbnail != null)
                this.component.core().delete(c.createSudoClone(), thumbnail);
        }
    }

    /**
     * A zero bound leaves that dimension unconstrained: both zero means no thumbnail, and a single
     * zero is derived from the other bound through the image's aspect ratio. Example: bounds 100x0
     * on a 400x200 image give maxHeight round(200/400*100)=50; since 400 > 100 the result is true.
     * Bounds 0x0 return false before any division.
     */
    protected boolean imageNeedsResizing(int maxWidth, int maxHeight, int imgWidth, int imgHeight) {
        if (maxWidth == 0 && maxHeight == 0)
            return false;

        if (maxWidth == 0) {
            maxWidth = (int) Math.round(((double) imgWidth / (double) imgHeight) * maxHeight);
        } else if (maxHeight == 0) {
            maxHeight = (int) Math.round(((double) imgHeight / (double) imgWidth) * maxWidth);
        }

        // create thumbnail only if original image is bigger than the thumbnail we're gonna create
        return (imgHeight > maxHeight || imgWidth > maxWidth);
    }

    private InputStream resizeImage(int maxWidth, int maxHeight, BufferedImage loadedImage, int imgWidth, int imgHeight)
            throws IOException {

        // Example: bounds 0x100 on a 400x200 image give aspect 2.0 and a derived maxWidth of
        // round(2.0*100)=200.
        double aspect = (double) imgWidth / (double) imgHeight;
        if (maxWidth == 0) {
            maxWidth = (int) Math.round(aspect * maxHeight);
        } else if (maxHeight == 0) {
            maxHeight = (int) Math.round(maxWidth / aspect);
        }
        // Width-to-height ratio of the bounding box, compared with the image's ratio in
        // getResizedImage to choose the limiting side.
        double originalaspect = (double) maxWidth / (double) maxHeight;

        BufferedImage resizedImage = getResizedImage(maxWidth, maxHeight, loadedImage, originalaspect, aspect);

        return toInputStream(resizedImage);
    }

    private BufferedImage getResizedImage(int maxWidth, int maxHeight, BufferedImage loadedImage,
            double originalaspect, double aspect) {

        int w, h;

        w = maxWidth;
        h = maxHeight;

        // When the image is relatively wider than the box, width limits and height is derived.
        // Example: a 100x100 box (1.0) and a 400x200 image (2.0) give h=(int)(100/2.0)=50, so the
        // result is 100x50. Otherwise height limits and width is derived.
        if (originalaspect < aspect) {
            h = (int) ((double) maxWidth / aspect);
        } else {
            w = (int) ((double) maxHeight * aspect);
        }

        // The int casts truncate, so very thin images can give 0; BufferedImage needs positive
        // dimensions, hence the clamp to 1.
        if (w == 0) {
            w = 1;
        }
        if (h == 0) {
            h = 1;
        }

        // TYPE_INT_RGB has no alpha channel. The white fill shows through wherever the source is
        // transparent, and the RGB result can be written as JPEG.
        BufferedImage resizedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        Graphics2D g = resizedImage.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(loadedImage, 0, 0, w, h, null);

        return resizedImage;
    }

    private InputStream toInputStream(BufferedImage bufferedImage) throws IOException {
        // toByteArray is overridden to return the internal buffer without copying. That buffer can
        // be longer than the written data, so the input stream is bounded by size().
        ByteArrayOutputStream out = new ByteArrayOutputStream() {

            @Override
            public synchronized byte[] toByteArray() {
                return super.buf;
            }
        };
        // Thumbnails are encoded as JPEG whatever the original image format was.
        ImageIO.write(bufferedImage, "jpg", out);
        InputStream resizedImageStream = new ByteArrayInputStream(out.toByteArray(), 0, out.size());
        return resizedImageStream;
    }

    @Override
    public void deleteFile(final IContext context, IDravivoObject fileDocument) {
        IDravivoObject thumb = getThumbnailForImage(context, fileDocument);
        if (this.component.core().isSubClassOf("System.Image", fileDocument.getType()) && thumb != null) {
            this.component.core().delete(context.createSudoClone(), thumb);
        }
        fileStore.delete(parseKey(context, fileDocument));
    }

    private PrivilegedExceptionAction<FileInputStream> openFileInputStream(final File imageFile) {
        return new PrivilegedExceptionAction<FileInputStream>() {
            public FileInputStream run() throws IOException {
                return new FileInputStream(imageFile);
            }
        };
    }

    private PrivilegedExceptionAction<FileOutputStream> openFileOutputStream(final File temp) {
        return new PrivilegedExceptionAction<FileOutputStream>() {
            public FileOutputStream run() throws FileNotFoundException {
                return new FileOutputStream(temp);
            }
        };
    }

    private PrivilegedExceptionAction<File> createTempFile() {
        return new PrivilegedExceptionAction<File>() {
            public File run() throws IOException {
                // The temp file is created in the configured temp path with prefix img and suffix
                // tmp, which is appended without a dot.
                File temp = File.createTempFile("img", "tmp", FileDocumentProcessorImpl.this.config.getTempPath());
                return temp;
            }
        };
    }

}
