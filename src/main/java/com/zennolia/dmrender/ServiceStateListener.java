/*
 * State listener that, on every reported change and whatever the state value, schedules a
 * DelayedRestartTask to run three seconds later on a new Timer.
 */
package com.zennolia.dmrender;

import java.util.Timer;

import com.zennolia.service.StateListener;

class ServiceStateListener implements StateListener {
    final DMRApplication application;

    ServiceStateListener(DMRApplication application) {
        this.application = application;
    }

    @Override
    public void onStateChanged(int state) {
        new Timer().schedule(new DelayedRestartTask(this), 3000L);
    }
}
