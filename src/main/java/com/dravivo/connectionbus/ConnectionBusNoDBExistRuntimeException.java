/*
 * Unchecked exception that carries the name of a database that does not exist. Nothing is passed
 * to the superclass, so the name is available only through getDatabaseName.
 */
package com.dravivo.connectionbus;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class ConnectionBusNoDBExistRuntimeException extends DravivoRuntimeException {

    private static final long serialVersionUID = 5594654696168060598L;
    private final String databaseName;


    public ConnectionBusNoDBExistRuntimeException(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName(){
        return this.databaseName;
    }

}
