/*
 * Timer task, scheduled 10 s after startDiscovery, that forces state 2 and reports it to the
 * listener if no 102 event has marked the model opened. It runs under the model's monitor, so it
 * cannot interleave with onServiceState; once it sets opened, a later 102 is ignored. It then
 * cancels the start timer.
 */
package com.tv.aplay.protocol;

import com.common.utils.Logger;

import java.util.TimerTask;

class StartTimeoutTask extends TimerTask {

    final ProtocolModel protocolModel;

    StartTimeoutTask(ProtocolModel model) {
        protocolModel = model;
    }

    public void run() {

        synchronized (protocolModel) {
            if (!protocolModel.isOpened()) {
                Logger.info("ProtocolModel", "start discovery service timeout!");
                protocolModel.discoveryState = 2;
                if (protocolModel.listener != null) {
                    Logger.info("StartTimeTask", "service state: " + protocolModel.discoveryState);
                    protocolModel.listener.onServiceState(protocolModel.discoveryState);
                }
                protocolModel.setOpened(true);
                protocolModel.cancelStartTimer();
            }
        }
    }
}
