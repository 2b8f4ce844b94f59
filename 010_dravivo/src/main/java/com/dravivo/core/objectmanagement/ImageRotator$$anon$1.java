/*
 * Privileged action that opens a FileOutputStream on the file given at construction, truncating
 * it, so ImageRotator$ can overwrite an image with its rotated version.
 */
package com.dravivo.core.objectmanagement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.PrivilegedExceptionAction;

public final class ImageRotator$$anon$1 implements PrivilegedExceptionAction<FileOutputStream> {
  private final File file$1;
  @Override()
  public FileOutputStream run() throws FileNotFoundException {
    return new FileOutputStream(file$1);
  }
  
  public ImageRotator$$anon$1(final File file) {
    this.file$1 = file;
  }
}
