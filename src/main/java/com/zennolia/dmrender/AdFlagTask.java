/*
 * Timer task that sets the player activity's finishing flag to true and then posts message 1104 to
 * the activity's handler.
 */
package com.zennolia.dmrender;

import java.util.TimerTask;

class AdFlagTask
        extends TimerTask {
    final RenderPlayerActivity activity;

    AdFlagTask(RenderPlayerActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.finishing = true;
        activity.handler.sendEmptyMessage(1104);
    }
}
