/*
 * Stops the AirPlay protocol service while holding the render service's mutex. When the state is
 * neither 0 nor 4, it sets state 3 and asks protocolModel to stop, leaving the mutex for
 * AirPlayStateListener to release. Otherwise it releases the mutex at once and reports AirPlay as
 * stopped.
 */
package com.zennolia.service;

import com.common.utils.Logger;

class AirPlayStopThread extends Thread {
    final RenderService service;

    AirPlayStopThread(RenderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.mutex.acquireUninterruptibly();
        Logger.debug("RenderService", "stopAirPlayService and get lock." + service.getAirPlayState());
        if (service.getAirPlayState() != 0 && service.getAirPlayState() != 4) {
            service.setAirPlayState(3);
            service.protocolModel.stopAirPlayService();
        } else {
            service.mutex.release();
            RenderService.airPlayStarted = false;
            RenderService.notifyServiceStateChanged();
        }
    }
}
