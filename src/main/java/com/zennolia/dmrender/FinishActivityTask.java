package com.zennolia.dmrender;

import java.util.TimerTask;

/**
 * Closes the activity 2 seconds after a normal completion, run from a timer thread.
 */
class FinishActivityTask extends TimerTask {
    final PlayerMessageHandler2 handler;

    FinishActivityTask(PlayerMessageHandler2 playermessagehandler2) {
    	this.handler = playermessagehandler2;
    }

    public void run() {
        handler.activity.finish();
    }
}
