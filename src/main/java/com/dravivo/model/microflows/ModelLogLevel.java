/*
 * Enumerates the six log levels, each paired with the display text passed to its constructor.
 */
package com.dravivo.model.microflows;

/**
 * Log levels of a log message action.
 */
public enum ModelLogLevel {
    TRACE( "Trace" ),
    DEBUG( "Debug" ),
    INFO( "Info" ),
    WARNING( "Warning" ),
    ERROR( "Error" ),
    CRITICAL( "Critical" );

    private String stringValue;

    private ModelLogLevel( String stringValue ) {
        this.stringValue = stringValue;
    }

    /**
     * Returns the capitalised text, e.g. WARNING gives "Warning", which differs from name().
     */
    public String stringValue() {
        return this.stringValue;
    }
}
