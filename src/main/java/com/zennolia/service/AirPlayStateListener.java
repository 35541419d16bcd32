/*
 * Receives AirPlay protocol state callbacks and forwards in-range ones to DMRApplication. For the
 * started and stopped states it also updates the static airPlayStarted flag and notifies state
 * listeners through RenderService. It then releases the mutex that AirPlayStartThread and
 * AirPlayStopThread acquire before asking the protocol to start or stop.
 */
package com.zennolia.service;

import com.common.utils.Logger;
import com.zennolia.dmrender.DMRApplication;
import com.tv.aplay.protocol.ServiceStateListener;

/**
 * Passes AirPlay protocol states 0 to 9 on to the application. States 2 and 4 also update
 * airPlayStarted and release RenderService's mutex.
 */
class AirPlayStateListener implements ServiceStateListener {


        @Override
        public void onServiceState(int state) {
            Logger.debug("RenderService", "AirPlay state changed and state is : " + state);
            // Values outside 0 to 9, such as -1 or 10, are dropped entirely, with no flag change
            // and no release.
            if (-1 < state && state < 10) {
                DMRApplication.getInstance().setAirPlayState(state);

                // 2: started, 4: stopped
                switch (state) {
                    case 2:
                        RenderService.airPlayStarted = true;
                        RenderService.notifyServiceStateChanged();

                        // If no RenderService instance is set, no permit is returned.
                        if (RenderService.instance != null) {
                            RenderService.instance.mutex.release();
                        }
                        break;
                    case 4:
                        RenderService.airPlayStarted = false;
                        RenderService.notifyServiceStateChanged();
                        if (RenderService.instance != null) {
                            RenderService.instance.mutex.release();
                        }
                        break;
                }
            }
        }

    }
