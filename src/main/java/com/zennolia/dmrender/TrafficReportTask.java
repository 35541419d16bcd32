/*
 * Timer task that, while media is active, sends the last key code and its repeat count to the seek
 * handler as message 1. It then resets both counters to zero whether or not anything was sent.
 */
package com.zennolia.dmrender;

import java.util.TimerTask;

class TrafficReportTask extends TimerTask {

    final RenderPlayerActivity activity;

    TrafficReportTask(RenderPlayerActivity playeractivity) {
        activity = playeractivity;
    }

    public void run() {
        if (activity.mediaActive)
            activity.seekHandler.sendMessage(activity.seekHandler.obtainMessage(1, activity.lastKeyCode, activity.keyRepeatCount));
        activity.lastKeyCode = 0;
        activity.keyRepeatCount = 0;
    }
}
