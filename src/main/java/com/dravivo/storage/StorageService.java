package com.dravivo.storage;

import java.io.InputStream;

/**
 * Keeps file contents under keys it hands out. The runtime selects the service whose package name
 * starts with the configured storage service name (default com.dravivo.storage.localfilesystem).
 */
public interface StorageService {

	/**
	 * Stores the content of the stream and returns the key under which it can be read back.
	 */
	String store(InputStream inputStream);

	/**
	 * Returns the content stored under the key.
	 */
	InputStream retrieve(String key);

	/**
	 * Returns the byte count of the content stored under the key, without reading it.
	 */
	long getContentLength(String key);

	/**
	 * Removes the content stored under the key.
	 */
	void delete(String key);
}
