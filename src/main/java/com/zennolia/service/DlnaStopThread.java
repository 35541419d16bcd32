/*
 * Halts the static DLNA renderer once startLatch opens, then clears dlnaStarted and notifies state
 * listeners. With no latch set it does nothing, and if the wait is interrupted it halts anyway.
 */
package com.zennolia.service;

class DlnaStopThread extends Thread {
    final RenderService service;

    DlnaStopThread(RenderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.startLatch != null) {
            try {
                service.startLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            RenderService.dlnaRenderer.halt();
            RenderService.dlnaStarted = false;
            RenderService.notifyServiceStateChanged();
        }
    }
}
