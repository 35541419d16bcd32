/*
 * Timer task that restarts the renderer service only once it has fully stopped. While
 * RenderService reports any state other than STOPED, each run just logs and does nothing. Once it
 * is stopped, the task cancels the shared pollTimer, clears stopRequested and asks the application
 * to change the service state.
 */
package com.zennolia.dmrender;

import com.common.utils.Logger;
import com.zennolia.service.RenderService;
import com.zennolia.service.ServiceState;

import java.util.TimerTask;

class NetworkAvailableTask
        extends TimerTask {
    final DMRApplication application;

    NetworkAvailableTask(DMRApplication application) {
        this.application = application;
    }

    public void run() {
        if (ServiceState.STOPED == RenderService.getState()) {
            Logger.warn("DMRApplication", "NetWork Available: Now Start Service");
            if (DMRApplication.pollTimer != null) {
                DMRApplication.pollTimer.cancel();
                DMRApplication.pollTimer = null;
            }
            DMRApplication.stopRequested = false;
            application.changeServiceState();
            return;
        }
        Logger.warn("DMRApplication", "NetWork Available: Wait Service Stop");
    }
}
