/*
 * Timer task that waits for AirPlay to unregister, then starts playback on the render service with
 * the type, URL and item captured at construction. It polls the application every 10 ms with no
 * time limit, so the timer thread stays busy until AirPlay goes away.
 */
package com.zennolia.service;

import com.common.utils.Logger;
import org.syvorix.metadata.MediaItem;

import java.util.TimerTask;

class AirPlayExitTask extends TimerTask {
    private final int type;
    private final String url;
    private final MediaItem item;
    final RenderService service;

    AirPlayExitTask(RenderService service, int type, String url, MediaItem item) {
        this.service = service;
        this.type = type;
        this.url = url;
        this.item = item;
    }

    @Override
    public void run() {
        Logger.logDebug("start wait Airplay exit");
        while (service.app.isAirPlayRegistered()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger.logDebug("wait Airplay exit: OK!");
        service.startPlayback(type, url, item);

        // Clears openTimer only after playback has been started; if the timer is already null, the
        // task just logs.
        if (service.openTimer != null) {
            service.openTimer.cancel();
            service.openTimer = null;
        } else {
            Logger.logInfo("Airplay exit, Wait Timer is Null!");
            return;
        }
    }
}
