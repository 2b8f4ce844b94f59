/*
 * Timer task that, each time it runs, has its profiler log and drop the requests that have
 * finished.
 */
package com.dravivo;

import java.util.TimerTask;

class MonitorFlushTask extends TimerTask {

    private final MonitorProfiler profiler;

    public MonitorFlushTask(MonitorProfiler profiler) {
        this.profiler = profiler;
    }

    @Override
    public void run() {
        profiler.flushCompleted();
    }
}
