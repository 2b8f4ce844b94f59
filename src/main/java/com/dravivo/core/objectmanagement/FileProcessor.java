package com.dravivo.core.objectmanagement;

import com.google.common.io.Files;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.InvalidImageException;
import com.dravivo.filedocumentprocessor.internal.ImageRotator;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.UserException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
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

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * Stores files corresponding to system.filedocument and system.image objects
 * on the local file system. Each file is given a number and is kept in one of
 * these folders:
 * 
 * - {uploaded files path}/
 * - {uploaded files path}/tmp/ (files with DeleteAfterDownload set)
 * - {uploaded files path}/thumbs/ (image thumbnails)
 * 
 * Files are moved between the uploaded files folder and the tmp folder
 * depending on the DeleteAfterDownload value of their object.
 */
public class FileProcessor
{
	private final File uploadedFilesPath;
	private final File tmpUploadedFilesPath;
	private final File thumbnailPath;
	private final LocalComponent component;

	public FileProcessor(LocalComponent component)
	{
		this.component = component;
		uploadedFilesPath = component.configuration().getUploadedFilesPath();
		tmpUploadedFilesPath = new File(uploadedFilesPath, "tmp");
		thumbnailPath = new File(uploadedFilesPath, "thumbs");
	}

	/**
	 * Returns the Contents of a system.FileDocument as an inputstream
	 */
	public InputStream getFileDocument(IContext context, IDravivoObject fileDocument)
	{
		FileInputStream fis = null;
		try
		{
			File file = getFileDocumentAsFile(context, fileDocument);
			if (!AccessController.doPrivileged(isFile(file)))
				throw new DravivoRuntimeException("FileDatastore: File does not exist");
			fis = AccessController.doPrivileged(openFileInputStream(file));
			return fis;
		}
		catch (PrivilegedActionException e)
		{
			String name = (String) fileDocument.getValue(context, "Name");
			throw new DravivoRuntimeException("FileDatastore: Error opening file for FileDocument '" + name + "'", e);
		}
	}

	/**
	 * Returns the file holding the Contents of a system.FileDocument
	 */
	public File getFileDocumentAsFile(IContext context, IDravivoObject fileDocument)
	{
		// The hidden __FileName__ attribute is read with the sudo context so the lookup works
		// regardless of the caller's member access rules.
		Long id = (Long) fileDocument.getValue(context.getSudoContext(), "__FileName__");
		File file = getFileInCorrectFolder(context, fileDocument, id);

		// not in the new folder, but files can still be in old folder structure/location
		if (!AccessController.doPrivileged(fileExists(file)))
			file = new File(uploadedFilesPath, String.valueOf(id));

		return file;
	}

	/**
	 * Returns the Contents of a system.Image (or its thumbnail) as an inputstream
	 */
	public InputStream getImage(IContext context, IDravivoObject image, boolean thumb)
	{
		InputStream fis = null;
		File imgFile = getImageAsFile(context, image, thumb);
		try
		{
			fis = AccessController.doPrivileged(openFileInputStream(imgFile));
			return fis;
		}
		catch (PrivilegedActionException e)
		{
			String name = (String) image.getValue(context, "Name");
			throw new DravivoRuntimeException("FileDatastore::getImage Error opening file for Image '" + name + "'", e);
		}
	}

	/**
	 * Returns the Contents of a system.Image as a file
	 */
	private File getImageAsFile(IContext context, IDravivoObject image, boolean thumb)
	{
		Long id = (Long) image.getValue(context.getSudoContext(), "__FileName__");

		File imgFile = null;

		if (thumb)
		{ // get the thumb
			imgFile = getFileDocumentPath(thumbnailPath, id);
			if (!AccessController.doPrivileged(fileExists(imgFile)))
				imgFile = new File(thumbnailPath, String.valueOf(id));

		}
		else
		{
			// get the real image
			imgFile = getFileDocumentPath(uploadedFilesPath, id);
			if (!AccessController.doPrivileged(fileExists(imgFile)))
				imgFile = new File(uploadedFilesPath, String.valueOf(id));
		}

		return imgFile;
	}

	/**
	 * Returns the size of a FileDocument
	 */
	public long getFileDocumentFileLength(IContext context, IDravivoObject fileDocument)
	{
		File file = getFileDocumentAsFile(context, fileDocument);
		if (!AccessController.doPrivileged(isFile(file)))
			throw new DravivoRuntimeException("FileDatastore: File does not exist");
		return AccessController.doPrivileged(getFileLength(file));
	}

	/**
	 * Returns the size of an image or its thumbnail
	 */
	public long getImageFileLength(IContext context, IDravivoObject image, boolean thumb)
	{
		File file = getImageAsFile(context, image, thumb);
		if (!AccessController.doPrivileged(isFile(file)))
			throw new DravivoRuntimeException("FileDatastore: Image does not exist");

		return AccessController.doPrivileged(getFileLength(file));
	}

	/**
	 * Stores a filedocument in a physical file, including passed contents, and commits the object.
	 */
	public void storeFileDocument(IContext context, IDravivoObject filedocument, InputStream contents)
	{
		writeFile(context, filedocument, contents);

		try
		{
			component.core().commit(context, filedocument);
		}
		catch (CoreException e)
		{
			throw new DravivoRuntimeException(e);
		}

	}

	/**
	 * Stores an image in a physical file, including passed contents. Also calculates+stores a rotated, resized image in a thumbnail file. The thumbnail is stored
	 * in the 'thumbs' folder
	 */
	public void storeImage(IContext context, IDravivoObject image, InputStream contents, int width, int height)
	{
		File file = null;
		try
		{
			file = copyImageToTempFile(contents);
		}
		catch (PrivilegedActionException e)
		{
			throw new DravivoRuntimeException(e);
		}
		catch (IOException e)
		{
			throw new DravivoRuntimeException(e);
		}

		try
		{
			// Throws before anything is written when ImageIO cannot decode the data, so invalid
			// uploads leave no stored file and no commit.
			BufferedImage preview = checkImageValidity(context, image, file);

			BufferedImage rotatedImage = ImageRotator.rotate(component.core(), preview, file);

			// write the data
			try
			{
				writeFile(context, image, AccessController.doPrivileged(openFileInputStream(file)));
			}
			catch (PrivilegedActionException e)
			{
				throw new DravivoRuntimeException(e);
			}

			// The original must be written before the thumbnail. writeThumbnail copies the stored
			// original when no resize is needed.
			writeThumbnail(context, image, rotatedImage, width, height);

			try
			{
				component.core().commit(context, image);
			}
			catch (CoreException e)
			{
				throw new DravivoRuntimeException(e);
			}
		}
		finally
		{
			if (file != null)
				AccessController.doPrivileged(deleteFile(file));
		}
	}
	
	
	private File copyImageToTempFile(InputStream contents) throws PrivilegedActionException, IOException
	{
		File file = AccessController.doPrivileged(createTempFile());
		FileOutputStream fos = null;
		boolean copied = false;
		try
		{
			fos = AccessController.doPrivileged(openFileOutputStream(file));
			IOUtils.copy(contents, fos);
			copied = true;
		}
		finally
		{
			IOUtils.closeQuietly(fos);
			if (!copied)
				AccessController.doPrivileged(deleteFile(file));
		}
		return file;
	}

	
	private BufferedImage checkImageValidity(IContext context, IDravivoObject image, File file)
	{
		String name = (String) image.getValue(context, "Name");
		FileInputStream originalFIS = null;
		BufferedImage preview;
		try
		{
			originalFIS = AccessController.doPrivileged(openFileInputStream(file));
			preview = ImageIO.read(originalFIS);
		}
		catch (IOException e)
		{
			component.core().getLogger("Core").error("FileDataStore::writeThumbnail: Unable to read original image '" + name + "'", e);
			throw new UserException(UserException.ExceptionCategory.Custom, "Image type of '" + name + "' is not supported");
		}
		catch (PrivilegedActionException e)
		{
			throw new DravivoRuntimeException("FileDatastore::writeThumbnail Error reading original image file '" + name + "'", e);
		}
		finally
		{
			IOUtils.closeQuietly(originalFIS);
		}
	
		// ImageIO.read returns null, rather than throwing, for formats it has no reader for. That
		// case is reported as InvalidImageException.
		if (preview == null)
			throw new InvalidImageException("" + image.getValue(context, "Name"));
		return preview;
	}

	/**
	 * Reads from contents and puts the data into a new file and sets hasContents of the filedocument/image to true.
	 */
	private void writeFile(IContext context, IDravivoObject filedocument, InputStream contents)
	{
		((DravivoObjectMember) filedocument.getMember(context, "Contents")).setState(IDravivoObjectMember.MemberState.UNCHANGED);

		Long id = (Long) filedocument.getValue(context.getSudoContext(), "__FileName__");
		File file = getFileInCorrectFolder(context, filedocument, id);
		String name = (String) filedocument.getValue(context, "Name");

		// An empty or missing name is replaced by the numeric id so the document always carries a
		// name.
		if (name == null || name.isEmpty())
			filedocument.setValue(context, "Name", String.valueOf(id));

		if (!AccessController.doPrivileged(fileExists(file.getParentFile())))
			AccessController.doPrivileged(mkdirs(file.getParentFile()));

		FileOutputStream fos = null;
		try
		{
			fos = AccessController.doPrivileged(openFileOutputStream(file));
			IOUtils.copy(contents, fos);
			// HasContents is set only after the full copy succeeded. A failed copy throws before
			// this line.
			filedocument.setValue(context.getSudoContext(), "HasContents", true);
			if (filedocument.hasChangedDateAttribute())
				filedocument.setValue(context.getSudoContext(), "changedDate", new Date());
		}
		catch (IOException e)
		{
			throw new DravivoRuntimeException("FileDatastore::writeFile Error opening file for FileDocument '" + name + "'", e);
		}
		catch (PrivilegedActionException e)
		{
			throw new DravivoRuntimeException("FileDatastore::writeFile Error opening file for FileDocument '" + name + "'", e);
		}
		finally
		{
			// The caller's contents stream is always closed here, even on failure, so it cannot be
			// reused after this call.
			IOUtils.closeQuietly(contents);
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Takes the passed bufferedimage and creates a thumbnail. Removes transparancy. Stores the thumbnail in a new file. always in 'uploadedfiles/thumbs/'
	 */
	private void writeThumbnail(IContext context, IDravivoObject image, BufferedImage preview, int width, int height)
	{
		// Thumbnails always use the bucketed path under thumbs. The flat legacy path is only read
		// or deleted, never written.
		Long id = (Long) image.getValue(context.getSudoContext(), "__FileName__");

		// get the file of the original image, used if no resizing is needed; check existence in new or old path
		File originalImageFile = getFileInCorrectFolder(context, image, id);
		if (!AccessController.doPrivileged(fileExists(originalImageFile)))
			originalImageFile = new File(uploadedFilesPath, String.valueOf(id));

		// get the file for the thumbnail
		File file = getFileDocumentPath(thumbnailPath, id);
		if (!AccessController.doPrivileged(fileExists(file.getParentFile())))
			AccessController.doPrivileged(mkdirs(file.getParentFile()));

		String name = (String) image.getValue(context, "Name");
		BufferedOutputStream bos = null;

		try
		{
			FileOutputStream fos = AccessController.doPrivileged(openFileOutputStream(file));
			bos = new BufferedOutputStream(fos);

			int preview_width = preview.getWidth(null);
			int preview_height = preview.getHeight(null);

			// check if we need to resize at all
			boolean needsResizing = imageNeedsResizing(width, height, preview_width, preview_height);

			// Without resizing, the stored original bytes are copied unchanged, so the thumbnail
			// keeps the original format. It is not the rotated image.
			if (needsResizing)
				resizeAndWriteThumbnail(width, height, preview, bos, preview_width, preview_height);
			else
			{
				FileInputStream originalFIS = AccessController.doPrivileged(openFileInputStream(originalImageFile));
				try
				{
					IOUtils.copy(originalFIS, bos);
				}
				finally
				{
					IOUtils.closeQuietly(originalFIS);
				}
			}
		}
		catch (IOException e)
		{
			throw new DravivoRuntimeException("FileDatastore::writeThumbnail Error writing Image Thumbnail '" + name + "'", e);
		}
		catch (PrivilegedActionException e)
		{
			throw new DravivoRuntimeException("FileDatastore::writeThumbnail Error writing Image Thumbnail '" + name + "'", e);
		}
		finally
		{
			IOUtils.closeQuietly(bos);
		}
	}

	private boolean imageNeedsResizing(int width, int height, int preview_width, int preview_height)
	{
		// A zero width or height means no limit in that dimension. With both zero, the image is
		// never resized.
		if (width == 0 && height == 0)
			return false;

		// check one property if it was empty, use the ratio of the other property
		// if both are empty, we never enter this if clause
		if (width == 0)
			width = (int) Math.round(((double) preview_width / preview_height) * height);
		else if (height == 0)
			height = (int) Math.round(((double) preview_height / preview_width) * width);

		// Resize only when the image exceeds a limit. Smaller images are never enlarged.
		return (preview_height > height || preview_width > width);

	}

	/**
	 * Resizes the passed preview to the correct with and writes to the given stream
	 */
	private void resizeAndWriteThumbnail(int width, int height, BufferedImage preview, BufferedOutputStream bos, int preview_width, int preview_height)
			throws IOException
	{
		if (width == 0)
			width = (int) Math.round(((double) preview_width / preview_height) * height);
		else if (height == 0)
			height = (int) Math.round(((double) preview_height / preview_width) * width);

		// save ratio
		int newWidth = width;
		int newHeight = height;
		// The image is fitted inside width x height while its aspect ratio is kept. For example,
		// 800x600 into 200x200: ratio 1.0 < 1.333, so newHeight = (int)(200/1.333) = 150, giving
		// 200x150.
		double ratio = (double) width / height;
		double original_ratio = (double) preview_width / preview_height;
		if (ratio < original_ratio)
			newHeight = (int) (width / original_ratio);
		else
			newWidth = (int) (height * original_ratio);

		// to avoid width=0 or height=0
		if (newWidth == 0)
			newWidth = 1;
		if (newHeight == 0)
			newHeight = 1;

		// TYPE_INT_RGB has no alpha channel. Together with the white fill below, transparent areas
		// become white, and the result can be written as JPEG.
		BufferedImage thumbnail = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);

		Graphics2D graphics2D;
		graphics2D = thumbnail.createGraphics();

		graphics2D.setColor(Color.white);
		graphics2D.fillRect(0, 0, newWidth, newHeight);

		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics2D.drawImage(preview, 0, 0, newWidth, newHeight, null);

		ImageIO.write(thumbnail, "jpg", bos);
	}

	/**
	 * Removes the stored file, trying the bucketed path before the flat legacy one. Deleting a
	 * missing file is silently ignored, since the result of File.delete is discarded.
	 */
	public void deleteFile(IContext context, IDravivoObject fileDocument)
	{
		Long id = (Long) fileDocument.getValue(context.getSudoContext(), "__FileName__");
		File file = getFileInCorrectFolder(context, fileDocument, id);

		// not in new folder, we still might have it in the old folder
		if (!AccessController.doPrivileged(fileExists(file)))
			file = new File(uploadedFilesPath, String.valueOf(id));

		AccessController.doPrivileged(deleteFile(file));

		// current object is an image, delete the thumb as well
		if (component.core().isSubClassOf("System.Image", fileDocument.getType())) {
			file = getFileDocumentPath(thumbnailPath, id);
			if (!AccessController.doPrivileged(fileExists(file)))
				file = new File(thumbnailPath, String.valueOf(id));

			AccessController.doPrivileged(deleteFile(file));
		}

		// do not delete a folder in files, because there might be other files
		// that are in that folder and are going to get deleted later.
	}

	/**
	 * returns the file object which references correct folder. With DeleteAfterDownload a file in the uploaded files folder
	 * is moved to the tmp folder; without it a file in the tmp folder is moved to the uploaded files folder
	 */
	private File getFileInCorrectFolder(IContext context, IDravivoObject fileDocument, long id)
	{
		Boolean del = (Boolean) fileDocument.getValue(context.getSudoContext(), "DeleteAfterDownload");
		if (del == null)
			del = false;

		File fullImagePath;
		// if we should delete the file, make sure that it is in the tmp folder
		if (del)
		{
			// get the correct path in the tmp folder
			fullImagePath = getFileDocumentPath(tmpUploadedFilesPath, id);

			// check if we don't have an uncleaned file in the old uploadedfiles path. If so, move it to the new tmp folder
			if (!AccessController.doPrivileged(fileExists(fullImagePath)))
			{
				File oldExistingFile = getFileDocumentPath(uploadedFilesPath, id);
				if (AccessController.doPrivileged(fileExists(oldExistingFile)))
					AccessController.doPrivileged(move(oldExistingFile, fullImagePath));
			}
		}
		else
		{
			// mmm, this is not a file that we want to delete, so lets check if it is not in the tmp folder,
			// though we should be in the "uploadedfiles" folder, this object might have been in the tmp folder before this call
			// (or created with a DeleteAfterDownload that is now changed)
			// so we want to check if the file exists in the uploadedfiles path, otherwise we check if it is in the tmp folder
			// if so, we need to move that file to the uploadedfiles path
			// so first of all, try and get the correct path
			fullImagePath = getFileDocumentPath(uploadedFilesPath, id);
			// check for existence
			if (!AccessController.doPrivileged(fileExists(fullImagePath)))
			{
				// not existing! So lets find the file-object in the tmpUploadedFiles folder
				File oldExistingFile = getFileDocumentPath(tmpUploadedFilesPath, id);
				if (AccessController.doPrivileged(fileExists(oldExistingFile)))
					AccessController.doPrivileged(move(oldExistingFile, fullImagePath));
			}
		}
		return fullImagePath;
	}

	/**
	 * Creates missing parent folders of the target first. An IOException is logged and swallowed,
	 * never rethrown, so callers cannot tell whether the move happened.
	 */
	private PrivilegedAction<Object> move(final File from, final File to)
	{
		return new PrivilegedAction<Object>()
		{
			@Override
			public Object run()
			{
				try
				{
					Files.createParentDirs(to);
					Files.move(from, to);
				}
				catch (IOException e)
				{
					component.core().getLogger("Core").error("Failed to move file from '" + from.getAbsolutePath() + "' to '" + to.getAbsolutePath() + "'", e);
				}

				return null;
			}
		};
	}

	/**
	 * Returns the filepath of a (new) folder. This new folder is put in the given rootPath.
	 */
	private File getFileDocumentPath(File rootPath, long id)
	{
		// Files are bucketed into subfolders of at most 1000 ids, named "0" plus id / 1000. For
		// example, id 12345 maps to root/012/12345 and id 999 maps to root/00/999. The same layout
		// is used under the uploaded, tmp and thumbs roots.
		return new File(new File(rootPath, "0" + String.valueOf(id / 1000)), String.valueOf(id));
	}

	private PrivilegedAction<Boolean> fileExists(final File file)
	{
		return new PrivilegedAction<Boolean>()
		{
			@Override
			public Boolean run()
			{
				return file.exists();
			}
		};
	}

	private PrivilegedAction<Boolean> isFile(final File file)
	{
		return new PrivilegedAction<Boolean>()
		{
			@Override
			public Boolean run()
			{
				return file.isFile();
			}
		};
	}

	private PrivilegedAction<?> mkdirs(final File file)
	{
		return new PrivilegedAction<Object>()
		{
			@Override
			public Object run()
			{
				file.mkdirs();
				return null;
			}
		};
	}

	/**
	 * The boolean result of File.delete is ignored, so failures are not reported.
	 */
	private PrivilegedAction<?> deleteFile(final File file)
	{
		return new PrivilegedAction<Object>()
		{
			@Override
			public Object run()
			{
				file.delete();
				return null;
			}
		};
	}

	private PrivilegedExceptionAction<FileInputStream> openFileInputStream(final File imageFile)
	{
		return new PrivilegedExceptionAction<FileInputStream>()
		{
			@Override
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
			@Override
			public FileOutputStream run() throws FileNotFoundException
			{
				return new FileOutputStream(file);
			}
		};
	}

	private PrivilegedAction<Long> getFileLength(final File file)
	{
		return new PrivilegedAction<Long>()
		{
			@Override
			public Long run()
			{
				return file.length();
			}
		};
	}

	private PrivilegedExceptionAction<File> createTempFile()
	{
		return new PrivilegedExceptionAction<File>()
		{
			@Override
			public File run() throws IOException
			{
				// The temp file is created in the runtime temp path, not the uploaded files
				// folder, and storeImage deletes it when done.
				return File.createTempFile("img", "tmp", component.runtime().getConfiguration().getTempPath());
			}
		};
	}
}
