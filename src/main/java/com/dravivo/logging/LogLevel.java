/*
 * Severity levels, TRACE lowest; subscribing at NONE removes a subscription.
 */
package com.dravivo.logging;

public enum LogLevel {
	TRACE, DEBUG, INFO, WARNING, ERROR, CRITICAL, NONE
}
