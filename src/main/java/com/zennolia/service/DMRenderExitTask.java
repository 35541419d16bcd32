/*
 * Timer task that polls every 10 ms, without limit, until the DLNA renderer is no longer
 * registered. It then starts playback on the render service with the type, URL and item captured
 * at construction. Afterwards it cancels and clears the static RenderService.stopTimer, the same
 * field DMRenderExitCallbackTask clears.
 */
package com.zennolia.service;

import com.common.utils.Logger;
import com.zennolia.dmrender.DMRApplication;
import org.syvorix.metadata.MediaItem;

import java.util.TimerTask;

class DMRenderExitTask extends TimerTask {
    private final int type;
    private final String url;
    private final MediaItem item;
    final RenderService service;

    DMRenderExitTask(RenderService service, int type, String url, MediaItem item) {
        this.service = service;
        this.type = type;
        this.url = url;
        this.item = item;
    }

    @Override
    public void run() {
        Logger.logDebug("start wait DMRender exit");
        while (DMRApplication.getInstance().isDmrRegistered()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger.logDebug("wait DMRender exit: OK!");
        service.startPlayback(type, url, item);

        // If the timer is already null, the task only logs.
        if (RenderService.stopTimer != null) {
            RenderService.stopTimer.cancel();
            RenderService.stopTimer = null;
        } else {
            Logger.logInfo("DMRender exit, Wait Timer is Null!");
        }

    }
}
