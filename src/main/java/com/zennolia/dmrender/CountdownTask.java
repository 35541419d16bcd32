package com.zennolia.dmrender;

import java.util.TimerTask;

/**
 * Ticks once per period: posts message 12 for the display, then counts down.
 */
class CountdownTask extends TimerTask {
    final RenderPlayerActivity activity;
    
    CountdownTask(RenderPlayerActivity playeractivity) {
    	this.activity = playeractivity;
    }

    public void run() {
        activity.countdownHandler.sendEmptyMessage(12);
        RenderPlayerActivity playeractivity = activity;
        playeractivity.countdownSeconds = -1 + playeractivity.countdownSeconds;
        // Stops its own timer once the count reaches zero; a count starting at zero or below stops
        // after the first tick.
        if (activity.countdownSeconds <= 0)
            activity.cancelPositionTask();
    }
}
