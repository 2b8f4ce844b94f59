/*
 * String constants for handler names and a client path, shared by implementers.
 */
package com.dravivo.core.conf;

public interface HandlerConstants {
    public final String FILE_HANDLER = "file";
    public final String RESOURCE_HANDLER = "";
    public final String MXCLIENT_PATH = "mxclientsystem";
}
