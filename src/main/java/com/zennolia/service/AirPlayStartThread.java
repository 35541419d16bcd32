/*
 * Starts the AirPlay protocol service on its own thread while holding the render service's mutex.
 * If the state is already 2, it releases the mutex and returns. Otherwise it sets state 1, posts
 * message 50 with arg1 404 to replyHandler, then asks protocolModel to start. On that success path
 * the mutex stays held, and AirPlayStateListener releases it when the protocol reports state 2 or
 * 4.
 */
package com.zennolia.service;

import android.os.Message;

import com.common.utils.Logger;

class AirPlayStartThread extends Thread {
    final RenderService service;

    AirPlayStartThread(RenderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // Waits for the permit even if interrupted. AirPlayStopThread takes the same mutex, so
            // a start and a stop are serialised against the AirPlay state.
            service.mutex.acquireUninterruptibly();

            Logger.debug("RenderService", "startAirPlayService 2");
            Logger.debug("RenderService", "startAirPlayService and get lock." + service.getAirPlayState());
            // already started
            if (service.getAirPlayState() == 2) {
                Logger.debug("RenderService", "startAirPlayService 3");
                service.mutex.release();
                return;
            } else {
                Logger.debug("RenderService", "startAirPlayService 4");
                service.setAirPlayState(1);
                Logger.debug("RenderService", "startAirPlayService 5");
                // Message what 50 with arg1 404 goes to the replyHandler handler before
                // protocolModel starts.
                Message msg = service.replyHandler.obtainMessage(50, 404, 0);
                Logger.debug("RenderService", "startAirPlayService 6");
                service.replyHandler.sendMessage(msg);
                Logger.debug("RenderService", "startAirPlayService 7");
                service.protocolModel.startAirPlayService();
            }
        } catch (Exception e) {
            Logger.debug("RenderService", "startAirPlayService 8");
            e.printStackTrace();
            // On any exception the mutex is released and the service-state listener is cleared
            // before the exception message is inspected.
            service.mutex.release();

            ServiceStateUtils.getInstance().setListener(null);
            Logger.debug("RenderService", "startAirPlayService 9");
            Logger.debug("RenderService", "Start AirPlay Service Error:" + e.getMessage());

            // An exception whose message matches this text, ignoring case, returns here without
            // changing the AirPlay state or stopping the service.
            if ("Service have been registered".equalsIgnoreCase(e.getMessage())) {
                Logger.debug("RenderService", "Start AirPlay Service Error:" + e.getMessage());
                return;
            }

            Logger.debug("RenderService", "startAirPlayService 10");
            // Any other failure sets state 4 and stops the whole render service.
            service.setAirPlayState(4);
            Logger.debug("RenderService", "startAirPlayService 11");
            service.stopSelf();
            return;
        }
    }
}
