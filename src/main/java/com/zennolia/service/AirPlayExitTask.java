package com.zennolia.service;

import com.common.utils.Logger;
import org.syvorix.metadata.MediaItem;

import java.util.TimerTask;

/**
 * Busy-waits in 10 ms steps until service.app stops running. It then starts the pending playback
 * and cancels openTimer.
 */
class AirPlayExitTask extends TimerTask {
    private final int code;
    private final String tag;
    private final MediaItem listener;
    final RenderService service;

    AirPlayExitTask(RenderService service, int code, String tag, MediaItem listener) {
        this.service = service;
        this.code = code;
        this.tag = tag;
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger.logDebug("start wait Airplay exit");
        // No time limit. The loop ends only when isRunning turns false.
        while (service.app.isAirPlayRegistered()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger.logDebug("wait Airplay exit: OK!");
        service.startPlayback(code, tag, listener);

        // Playback has already started by now. A null openTimer only logs a message.
        if (service.openTimer != null) {
            service.openTimer.cancel();
            service.openTimer = null;
        } else {
            Logger.logInfo("Airplay exit, Wait Timer is Null!");
            return;
        }
    }
}
