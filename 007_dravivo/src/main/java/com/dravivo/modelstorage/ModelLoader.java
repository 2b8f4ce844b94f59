/*
 * Reads a model file as a sequence of BSON documents and builds a ModelProject from them through a
 * BsonModelCallback that shares the class registry. The first document is decoded in the
 * callback's starting mode, and the rest are decoded in contents mode until the stream ends. Any
 * failure becomes a DravivoRuntimeException naming the file.
 */
package com.dravivo.modelstorage;

import com.dravivo.BsonModelCallback;
import com.dravivo.LoadMode;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.bson.BSONDecoder;

public class ModelLoader {

	private final ModelClassRegistry classRegistry;

	public ModelLoader(ModelClassRegistry classRegistry) {
		this.classRegistry = classRegistry;
	}

	public ModelProject loadModel(ILogNode logger, String filename) {
		logger.debug("Loading model file '" + filename + "'...");

		BsonModelCallback callback = new BsonModelCallback(logger, classRegistry);
		// Declared outside the try so the finally block can close it, and closeQuietly accepts the
		// null left when opening the file fails.
		InputStream is = null;
		try {
			is = getInputStream(filename);

			BSONDecoder decoder = new BSONDecoder();
			decoder.decode(is, callback); // first document is decoded before switching to contents mode
			callback.setLoadMode(LoadMode.CONTENTS);
			try {
				// Runs until decode throws EOFException at the end of the stream, which is the
				// normal way out of this loop.
				for (;;) {
					decoder.decode(is, callback);
				}
			} catch (EOFException e) {
				// end of stream
			}
		} catch (Exception e) {
			throw new DravivoRuntimeException("An error occurred while reading the model file at " + filename + ".", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		logger.debug("Loading done.");

		return callback.getModelProject();
	}

	private InputStream getInputStream(String filename) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(filename));
	}

}
