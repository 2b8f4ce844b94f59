/*
 * Stores and reads the binary contents of file-document and image objects on disk, under a
 * configured upload root with "tmp" and "thumbs" subfolders. Each object's file sits at a path
 * derived from its "__FileName__" id and bucketed by thousands. Reads and deletes fall back to a
 * flat file named by the id directly under the root. Storing writes the bytes, marks the object as
 * having contents and commits it through the core; images are first spooled to a temp file,
 * validated, rotated by EXIF orientation, stored and given a thumbnail. Every file system call
 * goes through a small factory of privileged actions run by AccessController.doPrivileged, and
 * resolving a document's path may move its file between the regular and tmp folders.
 */
package com.dravivo.core.objectmanagement;

import com.google.common.io.Files;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.InvalidImageException;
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

public class FileProcessor {

	/**
	 * Read from the component configuration once, at construction; the tmp and thumbs folders are
	 * fixed children of this root.
	 */
	private final File uploadedFilesPath;
	/**
	 * Holds the contents of objects whose DeleteAfterDownload is true; getFileInCorrectFolder
	 * moves files into and out of it.
	 */
	private final File tmpUploadedFilesPath;
	/**
	 * Thumbnails use the same thousand-bucket layout as originals and are keyed by the same file
	 * id.
	 */
	private final File thumbnailPath;
	private final LocalComponent component;

	public FileProcessor(LocalComponent component) {
		this.component = component;
		uploadedFilesPath = component.configuration().getUploadedFilesPath();
		tmpUploadedFilesPath = new File(uploadedFilesPath, "tmp");
		thumbnailPath = new File(uploadedFilesPath, "thumbs");
	}

	/**
	 * Returns an open stream on the stored contents, which the caller must close. Throws
	 * DravivoRuntimeException when no regular file exists at the resolved path.
	 */
	public InputStream getFileDocument(IContext context, IDravivoObject fileDocument) {
		InputStream data = null;
		try {
			File file = getFileDocumentAsFile(context, fileDocument);
			// isFile rather than exists, so a directory at the path also counts as missing; the
			// path may be the unchecked flat fallback.
			if (!AccessController.doPrivileged(isFile(file))) {
				throw new DravivoRuntimeException("FileDatastore: File does not exist");
			}
			data = AccessController.doPrivileged(openFileInputStream(file));
		} catch (PrivilegedActionException e) {
			String fileName = (String) fileDocument.getValue(context, "Name");
			throw new DravivoRuntimeException("FileDatastore: Error opening file for FileDocument '" + fileName + "'", e);
		}
		return data;
	}
	
	/**
	 * The id is read through the sudo context rather than the caller's. Resolving may move the
	 * file between the tmp and regular folders, so even a read can change the disk layout. The
	 * flat fallback is returned without a check, so the result can name a missing file.
	 */
	public File getFileDocumentAsFile(IContext context, IDravivoObject fileDocument) {
		// The value must be a non-null Long, because passing it to the long parameter of
		// getFileInCorrectFolder unboxes it.
		Long m_fileid = (Long) fileDocument.getValue(context.getSudoContext(), "__FileName__");
		File file = getFileInCorrectFolder(fileDocument, m_fileid);
		if (!AccessController.doPrivileged(fileExists(file))) {
			// fall back to a file directly in the root folder
			file = new File(uploadedFilesPath, String.valueOf(m_fileid));
		}
		return file;
	}

	/**
	 * There is no existence check here, so a missing file surfaces as a FileNotFoundException
	 * wrapped in DravivoRuntimeException.
	 */
	public InputStream getImage(IContext context, IDravivoObject imageObject, boolean isThumbnail) {
		File imageFile = getImageAsFile(context, imageObject, isThumbnail);

		try {
			return AccessController.doPrivileged(openFileInputStream(imageFile));
		} catch (PrivilegedActionException e) {
			String fileName = (String) imageObject.getValue(context, "Name");
			throw new DravivoRuntimeException("FileDatastore::getImage Error opening file for Image '" + fileName + "'", e);
		}
	}
	
	/**
	 * Unlike documents, image paths skip getFileInCorrectFolder, so the tmp folder and
	 * DeleteAfterDownload play no part here; each branch tries the bucketed path and then the flat
	 * one under its own root.
	 */
	private File getImageAsFile(IContext context, IDravivoObject imageObject, boolean isThumbnail) {
		Long m_fileid = (Long) imageObject.getValue(context.getSudoContext(), "__FileName__");
		File file = null;
		if (isThumbnail) {
			file = getFileDocumentPath(thumbnailPath, m_fileid);
			if (!AccessController.doPrivileged(fileExists(file))) {
				// fall back to a file directly in the root folder
				file = new File(thumbnailPath, String.valueOf(m_fileid));
			}
		} else {
			file = getFileDocumentPath(uploadedFilesPath, m_fileid);
			if (!AccessController.doPrivileged(fileExists(file))) {
				// fall back to a file directly in the root folder
				file = new File(uploadedFilesPath, String.valueOf(m_fileid));
			}
		}
		return file;
	}

	public long getFileDocumentFileLength(IContext context, IDravivoObject fileDocument) {
		File file = getFileDocumentAsFile(context, fileDocument);
		// File.length returns 0 for a missing file, so this check is what turns a missing file
		// into an error instead of a zero length.
		if (!AccessController.doPrivileged(isFile(file))) {
			throw new DravivoRuntimeException("FileDatastore: File does not exist");
		}
		return AccessController.doPrivileged(getFileLength(file));
	}

	public long getImageFileLength(IContext context, IDravivoObject imageObject, boolean isThumbnail) {
		File file = getImageAsFile(context, imageObject, isThumbnail);
		if (!AccessController.doPrivileged(isFile(file))) {
			throw new DravivoRuntimeException("FileDatastore: Image does not exist");
		}

		return AccessController.doPrivileged(getFileLength(file));
	}

	public void storeFileDocument(IContext context, IDravivoObject fileDocument, InputStream contents) {
		// Written before the commit so that the committed object already carries HasContents and,
		// where present, changedDate. If the commit fails, the file stays on disk.
		writeFile(context, fileDocument, contents);

		try {
			component.core().commit(context, fileDocument);
		} catch (CoreException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	/**
	 * The input is spooled to a temp file because it is read several times: by ImageIO for
	 * validation, by the metadata reader during rotation and again when copied into storage. width
	 * and height bound the thumbnail; 0 on one axis follows the aspect ratio, and 0 on both copies
	 * the original.
	 */
	public void storeImage(IContext context, IDravivoObject imageObject, InputStream contents,
			int width, int height) {
		File imageSourceFile = null;
		try {
			imageSourceFile = copyImageToTempFile(contents);
		} catch (PrivilegedActionException | IOException e) {
			throw new DravivoRuntimeException(e);
		}
		try {
			BufferedImage imageSource = checkImageValidity(context, imageObject, imageSourceFile);
			// Returns the input image when no rotation applies; otherwise it has already
			// overwritten imageSourceFile with the rotated JPEG, which is why it must run before
			// the file is stored. Its checked exceptions reach this method's caller unwrapped.
			BufferedImage rotatedImageSource = ImageRotator.rotate(component.core(), imageSource, imageSourceFile);
			try {
				// writeFile closes this stream itself.
				writeFile(context, imageObject, AccessController.doPrivileged(openFileInputStream(imageSourceFile)));
			} catch (PrivilegedActionException e) {
				throw new DravivoRuntimeException(e);
			}
			// Must follow writeFile, because the no-resize path copies the just-stored original as
			// the thumbnail.
			writeThumbnail(context, imageObject, rotatedImageSource, width, height);

			try {
				component.core().commit(context, imageObject);
			} catch (CoreException e) {
				throw new DravivoRuntimeException(e);
			}
		} finally {
			// The temp file is removed after success or any failure once it exists.
			if (imageSourceFile != null) {
				AccessController.doPrivileged(deleteFile(imageSourceFile));
			}
		}
	}
	
	/**
	 * The caller owns the returned file and must delete it. The copied flag lets the finally
	 * delete a half-written temp file when opening or copying fails, while the original exception
	 * still propagates. The input stream is not closed here.
	 */
	private File copyImageToTempFile(InputStream stream) throws PrivilegedActionException, IOException {
		File imageSourceFile = AccessController.doPrivileged(createTempFile());
		FileOutputStream imageSourceStream = null;
		boolean copied = false;
		try {
			imageSourceStream = AccessController.doPrivileged(openFileOutputStream(imageSourceFile));
			IOUtils.copy(stream, imageSourceStream);
			copied = true;
		} finally {
			IOUtils.closeQuietly(imageSourceStream);
			if (!copied) {
				AccessController.doPrivileged(deleteFile(imageSourceFile));
			}
		}
		return imageSourceFile;
	}

	/**
	 * Decodes the whole file; the result is reused for rotation and the thumbnail. ImageIO.read
	 * returns null when no installed reader recognises the data, which becomes an
	 * InvalidImageException, while an IOException during decoding becomes a UserException naming
	 * the file as an unsupported type.
	 */
	private BufferedImage checkImageValidity(IContext context, IDravivoObject imageObject, File imageFile) {
		BufferedImage imageSource;
		String fileName = (String) imageObject.getValue(context, "Name");
		FileInputStream imageFileInput = null;
		try {
			imageFileInput = AccessController.doPrivileged(openFileInputStream(imageFile));
			imageSource = ImageIO.read(imageFileInput);
		} catch (IOException e) {
			component.core().getLogger("Core").error("FileDataStore::writeThumbnail: Unable to read original image '" + fileName + "'", e);
			throw new UserException(UserException.ExceptionCategory.Custom, "Image type of '" + fileName + "' is not supported");
		} catch (PrivilegedActionException e) {
			throw new DravivoRuntimeException("FileDatastore::writeThumbnail Error reading original image file '" + fileName + "'", e);
		} finally {
			IOUtils.closeQuietly(imageFileInput);
		}
		if (imageSource == null) {
			throw new InvalidImageException("" + imageObject.getValue(context, "Name"));
		}
		return imageSource;
	}

	/**
	 * Opening with FileOutputStream truncates any existing file, so a second store replaces the
	 * contents. Both the given stream and the output are closed in the finally, on success or
	 * failure, so callers must not reuse contents. HasContents and changedDate are set only after
	 * the copy finishes.
	 */
	private void writeFile(IContext context, IDravivoObject fileDocument, InputStream contents) {
		((DravivoObjectMember) fileDocument.getMember(context, "Contents")).setState(IDravivoObjectMember.MemberState.UNCHANGED);
		
		Long m_fileId = (Long) fileDocument.getValue(context.getSudoContext(), "__FileName__");
		// Resolving may first move an older copy between tmp and regular folders; the new bytes
		// then overwrite it.
		File m_file = getFileInCorrectFolder(fileDocument, m_fileId);
		
		String fileName = (String) fileDocument.getValue(context, "Name");
		if (fileName == null || fileName.isEmpty()) {
			// use the file id as name when none is set
			fileDocument.setValue(context, "Name", String.valueOf(m_fileId));
		}
		// The bucket folder, for example root/012 for id 12345, does not exist yet for the first
		// id stored in a new thousand.
		if (!AccessController.doPrivileged(fileExists(m_file.getParentFile()))) {
			AccessController.doPrivileged(mkdirs(m_file.getParentFile()));
		}

		FileOutputStream outFileStream = null;
		try {
			outFileStream = AccessController.doPrivileged(openFileOutputStream(m_file));
			IOUtils.copy(contents, outFileStream);

			fileDocument.setValue(context.getSudoContext(), "HasContents", true);
			if (fileDocument.hasChangedDateAttribute()) {
				fileDocument.setValue(context.getSudoContext(), "changedDate", new Date());
			}
		} catch (IOException e) {
			throw new DravivoRuntimeException("FileDatastore::writeFile Error opening file for FileDocument '" + fileName + "'", e);
		} catch (PrivilegedActionException e) {
			throw new DravivoRuntimeException("FileDatastore::writeFile Error opening file for FileDocument '" + fileName + "'", e);
		} finally {
			IOUtils.closeQuietly(contents);
			IOUtils.closeQuietly(outFileStream);
		}
	}

	private void writeThumbnail(IContext context, IDravivoObject imageObject, BufferedImage imageSource, int width, int height) {
		Long fileId = (Long) imageObject.getValue(context.getSudoContext(), "__FileName__");
		// Needed only as the source for the no-resize copy, so the original must already have been
		// written by writeFile.
		File file = getFileInCorrectFolder(imageObject, fileId);
		if (!AccessController.doPrivileged(fileExists(file))) {
			// fall back to a file directly in the root folder
			file = new File(uploadedFilesPath, String.valueOf(fileId));
		}
		// The thumbnail is always written to the bucketed path, never to the flat fallback that
		// reads and deletes also try.
		File thumbnailFile = getFileDocumentPath(thumbnailPath, fileId);
		if (!AccessController.doPrivileged(fileExists(thumbnailFile.getParentFile()))) {
			AccessController.doPrivileged(mkdirs(thumbnailFile.getParentFile()));
		}

		String fileName = (String) imageObject.getValue(context, "Name");
		BufferedOutputStream out = null;
		try {
			FileOutputStream outputStream = AccessController.doPrivileged(openFileOutputStream(thumbnailFile));
			out = new BufferedOutputStream(outputStream);

			int originWidth = imageSource.getWidth(null);
			int originHeight = imageSource.getHeight(null);
			/*
			 * Resize only when a target size is given and the original exceeds it;
			 * a target dimension of 0 follows the aspect ratio of the original.
			 * Otherwise the original file is copied as thumbnail.
			 */
			if (this.imageNeedsResizing(width, height, originWidth, originHeight)) {
				this.resizeAndWriteThumbnail(width, height, imageSource, out, originWidth, originHeight);
			} else {
				// This copy keeps the original's file format, whereas a resized thumbnail is
				// always JPEG.
				FileInputStream originalStream = AccessController.doPrivileged(openFileInputStream(file));
				try {
					IOUtils.copy(originalStream, out);
				} finally {
					IOUtils.closeQuietly(originalStream);
				}
			}
		} catch (IOException e) {
			throw new DravivoRuntimeException("FileDatastore::writeThumbnail Error writing Image Thumbnail '" + fileName + "'", e);
		} catch (PrivilegedActionException e) {
			throw new DravivoRuntimeException("FileDatastore::writeThumbnail Error writing Image Thumbnail '" + fileName + "'", e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Returns true when either side of the original exceeds the target after the missing target
	 * side is derived. Example: 200x0 on an 800x600 original derives height round(600/800*200) =
	 * 150, and 600 > 150, so it resizes; 1000x0 derives 750, neither side exceeds, so the original
	 * is copied.
	 */
	private boolean imageNeedsResizing(int width, int height, int originWidth, int originHeight) {
		if (width == 0 && height == 0) {
			return false;
		}

		if (width == 0) {
			width = (int) Math.round((double) originWidth / originHeight * height);
		} else if (height == 0) {
			height = (int) Math.round((double) originHeight / originWidth * width);
		}

		return originHeight > height || originWidth > width;
	}

	/**
	 * Fits the original inside width by height keeping its aspect ratio, draws it onto an opaque
	 * RGB canvas and encodes it as JPEG into out; the caller closes out. The missing side is
	 * derived the same way as in imageNeedsResizing.
	 */
	private void resizeAndWriteThumbnail(int width, int height, BufferedImage imageSource, BufferedOutputStream out,
			int originWidth, int originHeight) throws IOException {
		if (width == 0) {
			width = (int) Math.round((double) originWidth / originHeight * height);
		} else if (height == 0) {
			height = (int) Math.round((double) originHeight / originWidth * width);
		}
		int thumbWidth;
		int thumbHeight;
		// The box ratio against the image ratio decides which side limits. Example: box 200x200,
		// original 800x600: 1.0 < 1.333, so width limits and the thumbnail is 200 by
		// (int)(200/1.333) = 150. The casts truncate rather than round.
		if ((double) width / height < (double) originWidth / originHeight) {
			thumbWidth = width;
			thumbHeight = (int) (width / ((double) originWidth / originHeight));
		} else {
			thumbWidth = (int) (height * ((double) originWidth / originHeight));
			thumbHeight = height;
		}
		// BufferedImage rejects a zero dimension with IllegalArgumentException; for example
		// 10x10000 into a 100x100 box gives width (int)(100*0.001) = 0, raised here to 1.
		if(thumbWidth == 0){
			thumbWidth = 1; // very tall images would otherwise get a zero width
		}
		if(thumbHeight == 0){
			thumbHeight = 1; // very wide images would otherwise get a zero height
		}
		// TYPE_INT_RGB has no alpha channel, and the white fill stands in for transparent areas.
		BufferedImage thumbnail = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = thumbnail.createGraphics();
		graphics.setColor(Color.white); // white background for transparent parts of the image
		graphics.fillRect(0, 0, thumbWidth, thumbHeight); // fill the whole thumbnail
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(imageSource, 0, 0, thumbWidth, thumbHeight, null);

		ImageIO.write(thumbnail, "jpg", out);
	}

	/**
	 * Delete results are ignored, so a missing file is not an error. Resolving the path may first
	 * move the file between folders before it is removed.
	 */
	public void deleteFile(IContext context, IDravivoObject fileDocument) {
		Long fileId = (Long) fileDocument.getValue(context.getSudoContext(), "__FileName__");
		File file = getFileInCorrectFolder(fileDocument, fileId);
		if (!AccessController.doPrivileged(fileExists(file))) {
			// fall back to a file directly in the root folder
			file = new File(uploadedFilesPath, String.valueOf(fileId));
		}
		AccessController.doPrivileged(deleteFile(file));

		// Only System.Image objects and their subtypes have thumbnails to remove.
		if (component.core().isSubClassOf("System.Image", fileDocument.getType())) {
			// delete thumbnail too
			file = getFileDocumentPath(thumbnailPath, fileId);
			if (!AccessController.doPrivileged(fileExists(file))) {
				// fall back to a file directly in the root folder
				file = new File(thumbnailPath, String.valueOf(fileId));
			}
			AccessController.doPrivileged(deleteFile(file));
		}
	}

	/**
	 * Picks the tmp folder when DeleteAfterDownload is true and the regular folder otherwise,
	 * moving the bucketed file across when it exists only in the other one. The flag is read
	 * through a new system context, and null counts as false. Returns the target path whether or
	 * not a file is there; flat root files are never moved. Move failures are only logged.
	 */
	private File getFileInCorrectFolder(IDravivoObject fileDocument, long m_fileId) {
		Boolean delAfterDownload = fileDocument.getValue(component.core().createSystemContext(), "DeleteAfterDownload");
		if (delAfterDownload == null) {
			delAfterDownload = false;
		}
		
		File toFileDocumentPath;
		if (delAfterDownload) {
			// put the file in the tmp folder
			toFileDocumentPath = getFileDocumentPath(tmpUploadedFilesPath, m_fileId);
			File fromFileDocumentPath;
			if (!AccessController.doPrivileged(fileExists(toFileDocumentPath))) {
				// it's not in the tmp folder yet. If it's in the regular folder, move it to tmp
				fromFileDocumentPath = getFileDocumentPath(uploadedFilesPath, m_fileId);
				if (AccessController.doPrivileged(fileExists(fromFileDocumentPath))) {
					AccessController.doPrivileged(move(fromFileDocumentPath, toFileDocumentPath));
				}
			}
		} else {
			// Correct folder is uploadedfilespath
			toFileDocumentPath = getFileDocumentPath(uploadedFilesPath, m_fileId);
			File fromFileDocumentPath;
			if (!AccessController.doPrivileged(fileExists(toFileDocumentPath))) {
				// it's not in the correct folder yet. If it's in tmp, move it back
				fromFileDocumentPath = getFileDocumentPath(tmpUploadedFilesPath, m_fileId);
				
				if (AccessController.doPrivileged(fileExists(fromFileDocumentPath))) {
					AccessController.doPrivileged(move(fromFileDocumentPath, toFileDocumentPath));
				}
			}			
		}
		return toFileDocumentPath;
	}

	/**
	 * Guava's Files.createParentDirs creates the target's bucket folder first; an IOException from
	 * either call is logged and swallowed, so callers see only that the target path is still
	 * missing.
	 */
	private PrivilegedAction<Object> move(final File fromFileDocumentPath, final File toFileDocumentPath) {
		return new PrivilegedAction<Object>() {
			public Object run() {
				try {
					Files.createParentDirs(toFileDocumentPath);
					Files.move(fromFileDocumentPath, toFileDocumentPath);
				} catch (IOException e) {
					component.core().getLogger("Core")
							.error("Failed to move file from '" + fromFileDocumentPath.getAbsolutePath() + "' to '" + toFileDocumentPath.getAbsolutePath()+ "'", e);
				}
				return null;
			}
		};
	}
	
	private File getFileDocumentPath(File rootFolder, long fileId) {
		// Buckets ids by thousands with a "0" prefix: id 12345 maps to root/012/12345 and id 999
		// to root/00/999.
		return new File(new File(rootFolder, "0" + String.valueOf(fileId/1000)), String.valueOf(fileId));
	}

	/**
	 * Each helper returns an action for AccessController.doPrivileged, so the file access is
	 * checked against this class's permissions instead of those of every caller on the stack. The
	 * exception-throwing helpers surface checked errors as PrivilegedActionException.
	 */
	private PrivilegedAction<Boolean> fileExists(final File file) {
		return new PrivilegedAction<Boolean>() {
			public Boolean run() {
				return file.exists();
			}
		};
	}

	private PrivilegedAction<Boolean> isFile(final File file) {
		return new PrivilegedAction<Boolean>() {
			public Boolean run() {
				return file.isFile();
			}
		};
	}

	/**
	 * The mkdirs result is ignored; a failure shows up when the output stream is opened.
	 */
	private PrivilegedAction<?> mkdirs(final File file) {
		return new PrivilegedAction<Object>() {
			public Object run() {
				file.mkdirs();
				return null;
			}
		};
	}

	private PrivilegedAction<?> deleteFile(final File file) {
		return new PrivilegedAction<Object>() {
			public Object run() {
				file.delete();
				return null;
			}
		};
	}

	private PrivilegedExceptionAction<FileInputStream> openFileInputStream(final File file) {
		return new PrivilegedExceptionAction<FileInputStream>() {
			public FileInputStream run() throws IOException {
				return new FileInputStream(file);
			}
		};
	}

	private PrivilegedExceptionAction<FileOutputStream> openFileOutputStream(final File file) {
		return new PrivilegedExceptionAction<FileOutputStream>() {
			public FileOutputStream run() throws FileNotFoundException {
				return new FileOutputStream(file);
			}
		};
	}

	private PrivilegedAction<Long> getFileLength(final File file) {
		return new PrivilegedAction<Long>() {
			public Long run() {
				return file.length();
			}
		};
	}
	
	/**
	 * Creates names starting with "img" and ending in "tmp", with no dot, in the runtime's
	 * configured temp path.
	 */
	private PrivilegedExceptionAction<File> createTempFile() {
		return new PrivilegedExceptionAction<File>() {
			public File run() throws IOException {
				return File.createTempFile("img", "tmp", component.runtime().getConfiguration().getTempPath());
			}
		};
	}

}
