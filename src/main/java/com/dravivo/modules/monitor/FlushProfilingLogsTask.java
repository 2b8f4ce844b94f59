/*
 * Timer task whose every run makes its profiler write finished, old-enough request logs.
 */
package com.dravivo.modules.monitor;

import java.util.TimerTask;

class FlushProfilingLogsTask extends TimerTask { 
	
	private final M2EEProfiler profiler;
	
	public FlushProfilingLogsTask(M2EEProfiler profiler) {
		this.profiler = profiler;
	}
	
	@Override
	public void run() {
		profiler.flushRequestsToLog();
	}
}
