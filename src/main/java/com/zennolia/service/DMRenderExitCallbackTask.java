/*
 * Timer task that polls every 10 ms, with no time limit, until the application reports the DLNA
 * renderer as unregistered. It then passes the stored AirPlay request to PostUtil.post and cancels
 * and clears the static RenderService.stopTimer.
 */
package com.zennolia.service;

import com.common.utils.Logger;
import com.common.utils.PostUtil;
import com.zennolia.dmrender.DMRApplication;
import com.tv.aplay.protocol.message.AirPlayRequest;

import java.util.TimerTask;

class DMRenderExitCallbackTask extends TimerTask {

    private AirPlayRequest request = null;

    DMRenderExitCallbackTask(AirPlayRequest request) {
        this.request = request;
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
        PostUtil.post(request);

        // A null stopTimer is only logged, since the request has already been posted by then.
        if (RenderService.stopTimer != null) {
            RenderService.stopTimer.cancel();
            RenderService.stopTimer = null;
        } else {
            Logger.logInfo("DMRender exit, Wait Timer is Null!");

        }
    }

}
