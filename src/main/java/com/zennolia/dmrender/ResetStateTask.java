/*
 * Timer task that runs 20 seconds after the last photo was shown, sets the activity's finishing
 * flag and reports render state 1104.
 */
package com.zennolia.dmrender;

import java.util.TimerTask;

class ResetStateTask extends TimerTask {
    final PlayerEventHandler handler;
    
    ResetStateTask(PlayerEventHandler handler) {
    	 this.handler = handler;
    }

    public void run() {
        handler.activity.finishing = true;
        handler.activity.notifyRenderState(1104);
    }
}
