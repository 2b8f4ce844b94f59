/*
 * Runs a caller's function against a JDBC connection and returns its result.
 */
package com.dravivo.datastorage;

import java.sql.Connection;
import java.util.function.Function;

public interface DataStorage {
    <R> R executeWithConnection(Function<Connection, R> func);
}
