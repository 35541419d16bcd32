/*
 * Timer task that on each run posts message 12 to the ad handler, then lowers the activity's
 * scheduledPosition by one and cancels the position task once the count is zero or below.
 */
package com.zennolia.dmrender;

import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final RenderPlayerActivity activity;
    
    CountdownTask(RenderPlayerActivity playeractivity) {
    	this.activity = playeractivity;
    }

    public void run() {
        activity.adHandler.sendEmptyMessage(12);
        RenderPlayerActivity playeractivity = activity;
        playeractivity.scheduledPosition = -1 + playeractivity.scheduledPosition;
        if (activity.scheduledPosition <= 0)
            activity.cancelPositionTask();
    }
}
