/*
 * Tells whether a schema description comes from the database or from the model.
 */
package com.dravivo;

public enum SchemaSource {
    DATABASE,
    MODEL
}
