package com.dravivo;

import java.util.TimerTask;

/**
 * Task that will flush the monitor's queues at a given interval.
 */
class MonitorFlushTask extends TimerTask {
    private final RequestProfiler profiler;

    /**
     * The profiler's flushExpired is called from the Timer thread.
     */
    public MonitorFlushTask(RequestProfiler profiler) {
        this.profiler = profiler;
    }

    /**
     * Logs and removes the expired requests of the profiler.
     */
    @Override
    public void run() {
        profiler.flushExpired();
    }
}
