package com.dravivo.modelstorage;

/**
 * The builder works in two modes:
 * 
 * - structure mode (only the structure of the model is read by reading the IDs)
 * - contents mode (only the contents is set by merging them into the previously read structure)
 */
enum ModelBuilderMode {
    /**
     * The first document in the file is decoded in this mode.
     */
    STRUCTURE,
    /**
     * All following documents are decoded in this mode until end of file.
     */
    CONTENTS
}
