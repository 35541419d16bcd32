/*
 * Timer task that finishes the handler's activity; the player handler schedules it two seconds
 * after completion when no error was flagged.
 */
package com.zennolia.dmrender;

import java.util.TimerTask;

class FinishActivityTask extends TimerTask {
    final PlayerEventHandler handler;

    FinishActivityTask(PlayerEventHandler handler) {
    	this.handler = handler;
    }

    public void run() {
        handler.activity.finish();
    }
}
