/*
 * Loads a ModelProject from a BSON file on disk, using the class registry it was built with. Each
 * decoded document is fed to one ModelBsonCallback, whose mode is switched between the first
 * document and the rest. The callback builds the project, which is returned once the stream is
 * exhausted.
 */
package com.dravivo.modelstorage;

import com.dravivo.ModelBsonCallback;
import com.dravivo.ParseMode;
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
	
	/**
	 * Reads a BSON file with one header document followed by content documents until end of file.
	 * Any failure is wrapped in DravivoRuntimeException.
	 */
	public ModelProject loadModel(ILogNode logNode, String fileName) {
		logNode.debug("Loading model file '" + fileName + "'...");
		
		ModelBsonCallback callback = new ModelBsonCallback(logNode, classRegistry);
		InputStream is = null;
		
		try {
			is = getInputStream(fileName);
			
			BSONDecoder decoder = new BSONDecoder();
			decoder.decode(is, callback);
			// Switching mode after exactly one decode means only the first document is treated as
			// the header.
			callback.setMode(ParseMode.CONTENTS);

			try {
				// The loop ends only through an exception: EOFException at end of file is the
				// normal exit, and any other error reaches the outer handler.
				while (true) {
					decoder.decode(is, callback);
				}
			} catch (EOFException e) {
			    // Done reading
			}
			
		} catch (Exception e) {
			throw new DravivoRuntimeException("An error occurred while reading the model file at " + fileName + ".", e);
		} finally {
			// Runs on success and on failure; closeQuietly tolerates the null stream left when
			// opening the file failed.
			IOUtils.closeQuietly(is);
		}
		
		logNode.debug("Loading done.");
		return callback.getProject();
	}

	private InputStream getInputStream(String fileName) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(fileName));
	}
}
