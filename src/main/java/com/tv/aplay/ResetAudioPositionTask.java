/*
 * Runnable that sets the given AudioActivity's exitPressCount back to zero when run.
 */
package com.tv.aplay;

class ResetAudioPositionTask implements Runnable {
    final AudioActivity activity;

    ResetAudioPositionTask(AudioActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.exitPressCount = 0;
    }
}
