/*
 * Lists four date format kinds: date, time, date-time and custom.
 */
package com.dravivo.modelstorage;

public enum MxDateFormat {
    DATE, TIME, DATETIME, CUSTOM
}
