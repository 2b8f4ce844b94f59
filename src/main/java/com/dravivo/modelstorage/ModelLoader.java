package com.dravivo.modelstorage;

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
import org.bson.BasicBSONDecoder;

/**
 * This class loads models. Synchronization is not the responsibility of this
 * class.
 * 
 */
public class ModelLoader {

    private final ModelClassRegistry classRegistry;

    public ModelLoader(ModelClassRegistry classRegistry) {
        this.classRegistry = classRegistry;
    }

    /**
     * Decodes one structure document, then documents in contents mode until the stream ends.
     */
    public ModelProject loadModel(final ILogNode logger, String filename) {
        logger.debug("Loading model file '" + filename + "'...");

        // BSON decoder gets input stream and callback that accepts all events
        ModelBuilder builder = new ModelBuilder(logger, classRegistry);

        InputStream stream = null;

        try {
            // Open the input stream
            stream = getInputStream(filename);

            BSONDecoder decoder = new BasicBSONDecoder();

            // In structure mode, start decoding
            decoder.decode(stream, builder);

            // In contents mode, repeat until the end of the file.
            builder.setMode(ModelBuilderMode.CONTENTS);
            try {
                // Each call decodes one document; decoding stops only at EOFException.
                while (true) {
                    decoder.decode(stream, builder);
                }
            } catch (EOFException e) {
                // this is the end of the file
            }
        } catch (Exception e) {
            // Any other failure, including a missing class, is wrapped with the file name.
            throw new DravivoRuntimeException("An error occurred while reading the model file at " + filename + ".", e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
        logger.debug("Loading done.");
        // Throws if decoding ended with an object still open.
        return builder.getProject();
    }

    private InputStream getInputStream(String filename) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(filename));
    }
}
