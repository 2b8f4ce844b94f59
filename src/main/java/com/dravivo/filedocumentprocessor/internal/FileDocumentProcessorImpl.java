/*
 * Stores and reads the file contents of objects through a StorageService, keyed by a string held
 * in the object's "__UUID__" attribute, or "__FileName__" when that is empty. Storing writes the
 * stream to the store, deletes the previously stored file, points the object at the new key and
 * commits. An image is first copied to a temp file, decoded and passed through ImageRotator, then
 * stored. Its old System.Thumbnail is deleted, and a new JPEG thumbnail is made only when the
 * image exceeds the given maximum size. Thumbnail reads fall back to the full image when none
 * exists, and deleting an image's file also deletes its thumbnail.
 */
package com.dravivo.filedocumentprocessor.internal;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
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
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class FileDocumentProcessorImpl implements FileDocumentProcessor
{
	private final StorageService fileStore;
	private final LocalComponent component;

	public FileDocumentProcessorImpl(LocalComponent component, StorageService fileStore)
	{
		this.component = component;
		this.fileStore = fileStore;
	}

	@Override
	public InputStream getFileDocument(IContext context, IDravivoObject object)
	{
		return fileStore.retrieve(parseKey(context, object));
	}

	@Override
	public InputStream getImage(final IContext context, final IDravivoObject imageObject, boolean isThumbnail)
	{
		// No thumbnail exists when storeImage found the image small enough or got no maximum size,
		// so the full image is served instead.
		IDravivoObject fileObject = imageObject;
		if (isThumbnail)
		{
			fileObject = getThumbnailForImage(context, imageObject);
			if (fileObject == null)
				return getFileDocument(context, imageObject);
		}
		return getFileDocument(context, fileObject);
	}

	/**
	 * Runs the query with the sudo context and returns the first match or null; for an image with
	 * id 42 the query is "//System.Thumbnail[System.Thumbnail_Image=42]". A CoreException becomes
	 * a DravivoRuntimeException that includes the query.
	 */
	private IDravivoObject getThumbnailForImage(final IContext context, final IDravivoObject imageObject)
	{
		IDravivoObject fileObject = null;
		String query = String.format("//%s[%s=%s]", "System.Thumbnail", "System.Thumbnail_Image", imageObject.getId().toLong());
		try
		{
			List<IDravivoObject> thumbnails = component.core().retrieveXPathQuery(context.getSudoContext(), query);
			if (!thumbnails.isEmpty())
				fileObject = thumbnails.get(0);
			else
			{
				ILogNode coreLog = component.core().getLogger("Core");
				if (coreLog.isDebugEnabled())
					coreLog.debug("FileDataStore:: Thumbnail not found for image " + imageObject.getId());
			}
		}
		catch (CoreException e)
		{
			throw new DravivoRuntimeException("FileDataStore:: Failed retrieving thumbnail for image " + imageObject.getId() + " using xpath " + query, e);
		}
		return fileObject;
	}

	@Override
	public long getFileDocumentFileLength(IContext context, IDravivoObject object)
	{
		return fileStore.getContentLength(parseKey(context, object));
	}

	/**
	 * Like getImage, a missing thumbnail yields the full image's length.
	 */
	@Override
	public long getImageFileLength(IContext context, IDravivoObject imageObject, boolean isThumbnail)
	{
		IDravivoObject fileObject = imageObject;
		if (isThumbnail)
		{
			fileObject = getThumbnailForImage(context, imageObject);
			if (fileObject == null)
				fileObject = imageObject;
		}
		return fileObject == null ? 0 : getFileDocumentFileLength(context, fileObject);
	}

	/**
	 * The new file is stored and the object's key set before the commit; a CoreException from
	 * either step is wrapped unchecked.
	 */
	@Override
	public void storeFileDocument(IContext context, IDravivoObject dravivoObject, InputStream inputStream)
	{
		try
		{
			writeFile(context, dravivoObject, inputStream);
			component.core().commit(context, dravivoObject);
		}
		catch (CoreException e)
		{
			throw new DravivoRuntimeException(e);
		}
	}

	/**
	 * The stream is copied to a temp file because it is needed twice: once to decode and once to
	 * store. Decoding comes first, so an undecodable image throws before the object or its
	 * thumbnail is changed. The stored bytes come from the temp file, while the image returned by
	 * ImageRotator feeds only the thumbnail. The finally block removes the temp file on success
	 * and on failure.
	 */
	@Override
	public void storeImage(final IContext context, final IDravivoObject imageObj, InputStream inputStream, Integer maxWidth, Integer maxHeight)
	{
		final File tempImageFile = copyImageToTempFile(inputStream);
		try
		{
			BufferedImage checkedImage = new Runner<BufferedImage>()
			{
				@Override
				protected BufferedImage execute() throws Exception
				{
					BufferedImage checkedImage = checkImageValidity(context, imageObj, tempImageFile);
					// Let ImageRotator rotate the checked image where needed
					return ImageRotator.rotate(component.core(), checkedImage, tempImageFile);
				}
			}.doRunUsingClassLoaderOf(getClass());
			writeImage(context, imageObj, tempImageFile);
			// The old thumbnail goes before the new one is written, so when writeThumbnail decides
			// no resize is needed the image is left with no thumbnail.
			IDravivoObject oldThumbnail = getThumbnailForImage(context, imageObj);
			if (oldThumbnail != null)
				component.core().delete(context.getSudoContext(), oldThumbnail);
			writeThumbnail(context, imageObj.getId(), checkedImage, maxWidth, maxHeight);
		}
		finally
		{
			tempImageFile.delete();
		}
	}

	/**
	 * Writes the given file as an image.
	 */
	private void writeImage(final IContext context, final IDravivoObject dravivoObject, final File imageFile)
	{
		// Try-with-resources keeps the file open until after the commit and then closes it.
		try (FileInputStream in = AccessController.doPrivileged(openFileInputStream(imageFile)))
		{
			writeFile(context, dravivoObject, in);
			component.core().commit(context, dravivoObject);
		}
		catch (IOException | CoreException | PrivilegedActionException e)
		{
			throw new DravivoRuntimeException(e);
		}
	}

	/**
	 * Stores the stream's contents as the file of the given object.
	 */
	private void writeFile(IContext context, IDravivoObject dravivoObject, InputStream inputStream)
	{
		DravivoObjectMember<?> contentMember = (DravivoObjectMember<?>) dravivoObject.getMember(context, "Contents");
		contentMember.setState(IDravivoObjectMember.MemberState.UNCHANGED); // the contents on the object has changed through the
																																		// input stream

		String oldFileName = parseKey(context, dravivoObject);
		String newFileName = fileStore.store(inputStream);

		if (oldFileName != null)
			fileStore.delete(oldFileName);

		IContext sudoContext = context.getSudoContext();
		// The attributes are set through the sudo context; changedDate is set only on objects that
		// have that attribute.
		dravivoObject.setValue(sudoContext, "__UUID__", newFileName);
		dravivoObject.setValue(sudoContext, "HasContents", true);
		if (dravivoObject.hasChangedDateAttribute())
			dravivoObject.setValue(sudoContext, "changedDate", new Date());
	}

	/**
	 * Returns null when neither attribute is set, in which case writeFile skips deleting an old
	 * file.
	 */
	protected String parseKey(IContext context, IDravivoObject object)
	{
		String uuid = (String) object.getValue(context.getSudoContext(), "__UUID__");
		if (uuid == null)
		{
			Object obj = object.getValue(context.getSudoContext(), "__FileName__");
			if (obj != null)
			{
				uuid = obj.toString();
			}
		}
		return uuid;
	}

	/**
	 * Copies the given stream to a temporary file and returns the file
	 */
	private File copyImageToTempFile(InputStream inputStream)
	{
		try
		{
			// The temp file is created under the runtime's temp path. If copying fails, the inner
			// catch deletes the partial file and rethrows, and the outer catch wraps the error
			// unchecked.
			File imageFile = AccessController.doPrivileged(createTempFile());
			try (FileOutputStream out = AccessController.doPrivileged(openFileOutputStream(imageFile)))
			{
				copy(inputStream, out);
			}
			catch (PrivilegedActionException | IOException e)
			{
				imageFile.delete();
				throw e;
			}
			return imageFile;
		}
		catch (PrivilegedActionException | IOException e)
		{
			throw new DravivoRuntimeException(e);
		}
	}

	/**
	 * A read error is logged under "Core" and reported to the user as an unsupported image type; a
	 * null result becomes an InvalidImageException carrying the image name.
	 */
	private BufferedImage checkImageValidity(IContext context, IDravivoObject imageObj, File imageFile)
	{
		String imageName = (String) imageObj.getValue(context, "Name");

		BufferedImage checkedImage = null;
		try (InputStream inputStream = AccessController.doPrivileged(openFileInputStream(imageFile)))
		{
			checkedImage = ImageIO.read(inputStream);
		}
		catch (IOException | PrivilegedActionException e)
		{
			component.core().getLogger("Core").error("FileDataStore:: writeThumbnail: Unable to read original image '" + imageName + "'", e);
			throw new UserException(UserException.ExceptionCategory.Custom, "Image type of '" + imageName + "' is not supported");
		}
		// checkedImage is null when image type is not supported (and technically when no ImageReader can be found).
		if (checkedImage == null)
		{
			throw new InvalidImageException("" + imageObj.getValue(context, "Name"));
		}
		return checkedImage;
	}

	private void copy(final InputStream inputStream, FileOutputStream fileOutputStream) throws IOException
	{
		IOUtils.copy(inputStream, fileOutputStream);
	}

	private void writeThumbnail(IContext context, IDravivoIdentifier mxId, BufferedImage originalImage, int maxWidth, int maxHeight)
	{
		int width = originalImage.getWidth(null);
		int height = originalImage.getHeight(null);

		if (!imageNeedsResizing(maxWidth, maxHeight, width, height))
			return;
		// Fills in a zero limit from the aspect ratio: for an 800×600 image with maxWidth 0 and
		// maxHeight 150, maxWidth becomes round(800/600×150) = 200.
		if (maxWidth == 0)
			maxWidth = (int) Math.round((double) width / height * maxHeight);
		else if (maxHeight == 0)
			maxHeight = (int) Math.round((double) height / width * maxWidth);

		IContext sudoContext = context.getSudoContext();
		IDravivoObject thumbnailObject = component.core().instantiate(sudoContext, "System.Thumbnail");
		thumbnailObject.setValue(sudoContext, "System.Thumbnail_Image", mxId);

		try (InputStream thumbnailStream = resizeImage(maxWidth, maxHeight, originalImage, width, height))
		{
			writeFile(context, thumbnailObject, thumbnailStream);
			component.core().commit(sudoContext, thumbnailObject);
		}
		catch (IOException | CoreException e)
		{
			throw new DravivoRuntimeException("FileDataStore:: Error creating thumbnail for image '" + mxId + "'", e);
		}
	}

	/**
	 * Both limits zero means no thumbnail. After deriving a zero limit as writeThumbnail does,
	 * e.g. 100×50 with limits 200 and 0 gives a height limit of 100; neither side exceeds, so it
	 * returns false. Changes to the parameters here do not reach the caller, which repeats the
	 * derivation itself.
	 */
	private boolean imageNeedsResizing(int maxWidth, int maxHeight, int width, int height)
	{
		if (maxWidth == 0 && maxHeight == 0)
			return false;
		if (maxWidth == 0)
			maxWidth = (int) Math.round((double) width / height * maxHeight);
		else if (maxHeight == 0)
			maxHeight = (int) Math.round((double) height / width * maxWidth);

		return height > maxHeight || width > maxWidth;
	}

	private InputStream resizeImage(int maxWidth, int maxHeight, BufferedImage originalImage, int width, int height) throws IOException
	{
		return toInputStream(getResizedImage(maxWidth, maxHeight, originalImage, width, height));
	}

	/**
	 * Fits the image inside the box and keeps its aspect ratio, truncating the computed side.
	 * 800×600 into 200×100: 2.0 < 1.333 is false, so the width becomes (int)(100×1.333) = 133 and
	 * the result is 133×100. Into 100×200 the height becomes (int)(100/1.333) = 75, giving 100×75.
	 * A side that truncates to 0 becomes 1.
	 */
	private BufferedImage getResizedImage(int maxWidth, int maxHeight, BufferedImage originalImage, double width, double height)
	{
		int newWidth = maxWidth;
		int newHeight = maxHeight;

		double maxRatioW = ((double) maxWidth / maxHeight);
		double ratioH = (width / height);

		if (maxRatioW < ratioH)
			newHeight = (int) (maxWidth / ratioH);
		else
			newWidth = (int) (maxHeight * ratioH);

		if (newWidth == 0)
			newWidth = 1;
		if (newHeight == 0)
			newHeight = 1;

		// TYPE_INT_RGB has no alpha channel, so the white fill shows through any transparent parts
		// of the original; this also suits the JPEG output.
		BufferedImage img = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, newWidth, newHeight);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(originalImage, 0, 0, newWidth, newHeight, null);
		return img;
	}

	private InputStream toInputStream(BufferedImage img) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream()
		{
			@Override
			public synchronized byte[] toByteArray() // overriding existing toByteArray() method in order to avoid copy of byte[]
																								// (for really large image files)
			{
				return buf;
			}
		};
		// The internal buffer can be longer than the data written, so os.size() limits the stream
		// to the encoded bytes.
		ImageIO.write(img, "jpg", os);
		return new ByteArrayInputStream(os.toByteArray(), 0, os.size());
	}

	/**
	 * The thumbnail lookup runs for every object, but the thumbnail is deleted only when the
	 * object's type is a subclass of System.Image; the stored file is then deleted by its key.
	 */
	@Override
	public void deleteFile(IContext context, IDravivoObject dravivoObject)
	{
		IDravivoObject thumbnail = getThumbnailForImage(context, dravivoObject);
		if (component.core().isSubClassOf("System.Image", dravivoObject.getType()) && thumbnail != null)
			component.core().delete(context.getSudoContext(), thumbnail);

		fileStore.delete(parseKey(context, dravivoObject));
	}

	/**
	 * These factories let file access run through AccessController.doPrivileged; their checked
	 * IOExceptions reach callers wrapped in PrivilegedActionException, which the callers catch.
	 */
	private PrivilegedExceptionAction<FileInputStream> openFileInputStream(final File imageFile)
	{
		return new PrivilegedExceptionAction<FileInputStream>()
		{
			public FileInputStream run() throws IOException
			{
				return new FileInputStream(imageFile);
			}
		};
	}

	private PrivilegedExceptionAction<FileOutputStream> openFileOutputStream(final File file)
	{
		return new PrivilegedExceptionAction<FileOutputStream>()
		{
			public FileOutputStream run() throws FileNotFoundException
			{
				return new FileOutputStream(file);
			}
		};
	}

	private PrivilegedExceptionAction<File> createTempFile()
	{
		return new PrivilegedExceptionAction<File>()
		{
			// Uses prefix "img" and suffix "tmp" in the configured temp directory.
			public File run() throws IOException
			{
				// storeImage deletes the temp file when done.
				return File.createTempFile("img", "tmp", component.runtime().getConfiguration().getTempPath());
			}
		};
	}
}
