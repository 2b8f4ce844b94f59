package com.dravivo.core.actionmanagement.internal;

/**
 * Marker interface for action handlers.
 */
public interface ICoreActionHandler {

}
