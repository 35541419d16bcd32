/*
 * Timer task that, once its delay runs out, closes the given player activity by calling finish()
 * on it.
 */
package com.zennolia.dmrender;

import java.util.TimerTask;

class ActivityFinishTask
        extends TimerTask {
    final RenderPlayerActivity activity;

    ActivityFinishTask(RenderPlayerActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.finish();
    }
}
