/*
 * Timer task that posts message 1001 to the application's networkHandler, so the follow-up work
 * runs on that handler's thread rather than on the timer thread.
 */
package com.zennolia.dmrender;

import com.common.utils.Logger;

import java.util.TimerTask;

class ApStartTask extends TimerTask {
    final DMRApplication application;

    ApStartTask(DMRApplication application) {
        this.application = application;
    }

    public void run() {
        Logger.info("DMRApplication", "apEventHandler.sendEmptyMessage(1001)!!!!");
        application.networkHandler.sendEmptyMessage(1001);
    }
}
