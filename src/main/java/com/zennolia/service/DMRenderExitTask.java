package com.zennolia.service;

import com.common.utils.Logger;
import com.zennolia.dmrender.DMRApplication;
import org.syvorix.metadata.MediaItem;

import java.util.TimerTask;

/**
 * Busy-waits in 10 ms steps until the DMR side is no longer registered. It then starts the pending
 * playback and cancels the shared stopTimer.
 */
class DMRenderExitTask extends TimerTask {
    private final int code;
    private final String tag;
    private final MediaItem listener;
    final RenderService service;

    DMRenderExitTask(RenderService service, int code, String tag, MediaItem listener) {
        this.service = service;
        this.code = code;
        this.tag = tag;
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger.logDebug("start wait DMRender exit");
        // No time limit. This timer thread keeps spinning until registration clears.
        while (DMRApplication.getInstance().isDmrRegistered()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger.logDebug("wait DMRender exit: OK!");
        service.startPlayback(code, tag, listener);

        // The task clears the static stopTimer itself, so only one wait runs at a time.
        if (RenderService.stopTimer != null) {
            RenderService.stopTimer.cancel();
            RenderService.stopTimer = null;
        } else {
            Logger.logInfo("DMRender exit, Wait Timer is Null!");
        }

    }
}
