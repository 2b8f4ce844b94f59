package com.dravivo.modules.microflowengine.microflow;

/**
 * Marker values an action or a microflow returns instead of a result, telling the engine how an
 * error was handled (Error_Rollbacked, Error_NotRollbacked, Error_CustomRollbacked) or that a loop
 * body ended with a break (Break). They are compared by identity with their single instances.
 */
public abstract class CustomReturnType {
}
