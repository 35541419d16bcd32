/*
 * Runnable that sets the activity's backPressCount back to zero when it runs.
 */
package com.zennolia.dmrender;

class ResetPositionRunnable
        implements Runnable {
    final RenderPlayerActivity activity;

    ResetPositionRunnable(RenderPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.backPressCount = 0;
    }
}
