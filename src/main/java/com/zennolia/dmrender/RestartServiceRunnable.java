/*
 * Stops the renderer service and starts it again, sleeping as it polls, so it blocks the thread it
 * runs on. It first waits while the service is STARTING. If the service is STARTED, it marks it
 * STOPPING, requests a stop and sleeps for one second, then polls every 500 ms while the state
 * stays STARTED. The service is started again only if the state is STOPED at that point.
 */
package com.zennolia.dmrender;

import android.content.Intent;

import com.common.utils.Logger;
import com.zennolia.service.RenderService;
import com.zennolia.service.ServiceState;

class RestartServiceRunnable implements Runnable {
    final DMRApplication application;

    RestartServiceRunnable(DMRApplication application) {
        this.application = application;
    }

    public void run() {
        Logger.debug("DMRApplication", "restartService()");
        // The wait has no time limit. An interrupt is printed and the polling goes on.
        if (ServiceState.STARTING == RenderService.getState()) {
            while (ServiceState.STARTED != RenderService.getState()) {
                Logger.debug("DMRApplication", "Wait Service to STARTED:" + RenderService.class.getSimpleName());
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (ServiceState.STARTED == RenderService.getState()) {
            Logger.debug("DMRApplication", "Prepare to Stop Service:" + RenderService.class.getSimpleName());
            RenderService.setState(ServiceState.STOPPING);
            application.stopService(new Intent(application.getApplicationContext(), RenderService.class));
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        while (RenderService.getState() != ServiceState.STOPED) {
            Logger.debug("DMRApplication", "Wait Service to STOPED:" + RenderService.class.getSimpleName());
            try {
                if (RenderService.getState() == ServiceState.STARTED) {
                    Thread.sleep(500L);
                    continue;
                }
                // In STOPPING or any other non-stopped state, it registers serviceCallback and
                // returns without calling startService, so the restart is left to that listener.
                application.serviceManager.setListener(application.serviceCallback);
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            return;
        }
        Logger.debug("DMRApplication", "Prepare to Start Service:" + RenderService.class.getSimpleName());
        application.serviceManager.setListener(application.serviceCallback);
        application.startService(new Intent(application.getApplicationContext(), RenderService.class));
    }
}
