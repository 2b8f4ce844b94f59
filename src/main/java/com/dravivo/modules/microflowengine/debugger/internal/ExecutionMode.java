/*
 * Whether a microflow runs freely or steps under the monitor.
 */
package com.dravivo.modules.microflowengine.debugger.internal;

public enum ExecutionMode {
	RUN, STEP
}
