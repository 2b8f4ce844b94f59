/*
 * One log event, the type LogSubscriber.processMessage receives; the shorter constructors chain
 * down, filling in null trace and span ids and then the current time.
 */
package com.dravivo.logging;

public class LogMessage {

	
	public final ILogNode node;
	public final LogLevel level;
	public final Object message;
	public final Throwable cause;
	public final long timestamp;
	public final String traceId;
	public final String spanId;
	
	/**
	 * The only non-final field; it starts empty and may be changed after construction.
	 */
	public String prefix = "";
	
	public LogMessage(ILogNode node, LogLevel level, Object message, Throwable cause) {
		this(node, level, message, cause, null, null);
	}
	
	public LogMessage(ILogNode node, LogLevel level, Object message, Throwable cause, String traceId, String spanId) {
		this(node, level, message, cause, System.currentTimeMillis(), traceId, spanId);
	}
	
	/**
	 * Stores the caller's timestamp unchanged; the other constructors pass
	 * System.currentTimeMillis() here.
	 */
	public LogMessage(ILogNode node, LogLevel level, Object message, Throwable cause, long timeStamp, String traceId, String spanId) {
		this.node = node;
		this.level = level;
		this.message = message;
		this.cause = cause;
		this.timestamp = timeStamp;
		this.traceId = traceId;
		this.spanId = spanId;
	}
}
