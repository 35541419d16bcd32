package com.zennolia.dmrender;

import java.util.TimerTask;

/**
 * Every run hands the traffic counted since the last run to reportHandler, then starts a new
 * count.
 */
class TrafficReportTask extends TimerTask {

    final RenderPlayerActivity activity;

    TrafficReportTask(RenderPlayerActivity playeractivity) {
        activity = playeractivity;
    }

    public void run() {
        // While no media has started the counts are dropped, not carried into the next report.
        if (activity.mediaStarted)
            activity.reportHandler.sendMessage(activity.reportHandler.obtainMessage(1, activity.trafficIn, activity.trafficOut));
        activity.trafficIn = 0;
        activity.trafficOut = 0;
    }
}
