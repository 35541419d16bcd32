/*
 * Timer task that posts message 1002 to the application's networkHandler, which it reaches through
 * the listener that scheduled it.
 */
package com.zennolia.dmrender;

import java.util.TimerTask;

class DelayedRestartTask
        extends TimerTask {
    final ServiceStateListener owner;

    DelayedRestartTask(ServiceStateListener serviceStateListener) {
        this.owner = serviceStateListener;
    }

    @Override
    public void run() {
        owner.application.networkHandler.sendEmptyMessage(1002);
    }
}
