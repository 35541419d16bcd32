/*
 * Timer task that forces the shutdown of a ProtocolModel when the 104 event has not closed it
 * within the scheduled delay. It sets state 4, stops every server, the helper and discovery,
 * reports 4 to the listener, then marks the model closed and cancels its own timer.
 */
package com.tv.aplay.protocol;

import com.common.utils.Logger;

import java.util.TimerTask;

class CloseTimeoutTask extends TimerTask {

    final ProtocolModel protocolModel;

    CloseTimeoutTask(ProtocolModel model) {
        protocolModel = model;
    }

    public void run() {
        // Takes the monitor that onServiceState and stopDiscovery also hold, so whichever of this
        // task and the 104 path sets closed first makes the other one return.
        synchronized (protocolModel) {
            if (!protocolModel.isClosed()) {
                Logger.info("ProtocolModel", "close discovery service timeout!");
                protocolModel.discoveryState = 4;
                // Servers are stopped only when a listener is set; without one, the task only
                // marks the model closed.
                if (protocolModel.listener != null) {
                    protocolModel.stopPlaybackSession();
                    protocolModel.stopTunesServer();

                    protocolModel.stopSlideshow();
                    
                    if (protocolModel.helper != null) {
                        protocolModel.helper.stopDiscovery();
                        protocolModel.helper = null;
                    }
                    protocolModel.closeDiscovery();
                    
                    Logger.info("CloseTimeTask", "service state: " + protocolModel.discoveryState);
                    protocolModel.listener.onServiceState(protocolModel.discoveryState);
                }
                protocolModel.setClosed(true);
                protocolModel.cancelCloseTimer();
            }
        }
    }
}
