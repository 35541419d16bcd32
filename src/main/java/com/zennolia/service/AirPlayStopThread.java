package com.zennolia.service;

import com.common.utils.Logger;

/**
 * Takes the mutex. When the state is neither 0 nor 4 it calls stop and keeps the permit until the
 * listener reports the stop.
 */
class AirPlayStopThread extends Thread {
    final RenderService service;

    AirPlayStopThread(RenderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.mutex.acquireUninterruptibly();
        Logger.debug("RenderService", "stopAirPlayService and get lock." + service.getVolume2());
        if (service.getVolume2() != 0 && service.getVolume2() != 4) {
            service.setVolume(3);
            service.playController.stopAirPlayService();
        } else {
            service.mutex.release();
            RenderService.dlnaStarted = false;
            RenderService.notifyServiceStateChanged();
        }
    }
}
