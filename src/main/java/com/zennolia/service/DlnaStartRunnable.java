/*
 * Starts the static DLNA renderer, sets dlnaStarted and notifies state listeners, then counts down
 * the service's startLatch. DlnaStopThread waits on that latch, so a stop waiting on it halts the
 * renderer only after start has returned.
 */
package com.zennolia.service;

import com.common.utils.Logger;

class DlnaStartRunnable implements Runnable {
    final RenderService service;

    DlnaStartRunnable(RenderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Logger.warn("DMRApplication", "startDlnaDmrService 3");
        RenderService.dlnaRenderer.start();
        Logger.warn("DMRApplication", "startDlnaDmrService 4");
        RenderService.dlnaStarted = true;
        RenderService.notifyServiceStateChanged();
        Logger.warn("DMRApplication", "startDlnaDmrService 5");
        service.startLatch.countDown();
        Logger.warn("DMRApplication", "startDlnaDmrService 6");
    }
}
