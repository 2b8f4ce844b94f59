package com.dravivo.systemwideinterfaces.core;

import java.util.concurrent.Future;

/**
 * A job that runs in the background for a session: its future, the context it runs in and the
 * asynchronous id the client knows it by.
 */
public class BackgroundJob {

	/**
	 * The asynchronous id of a job that no client waits for.
	 */
	public static final long NON_CLIENT_BACKGROUND_JOB_ID = -1L;

	public final Future<?> future;

	public final IContext jobContext;

	public final long asyncId;

	public BackgroundJob(Future<?> future, IContext jobContext, long asyncId) {
		this.future = future;
		this.jobContext = jobContext;
		this.asyncId = asyncId;
	}
}
