package com.tv.aplay.protocol;

import com.common.utils.Logger;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Despite the log text, each run unregisters the airplay record and does not register it again.
 */
class ReAnnounceTask extends TimerTask {

    final ProtocolModel protocolModel;

    ReAnnounceTask(ProtocolModel model) {
        protocolModel = model;
    }

    public void run() {
        try {
            if ((protocolModel.discovery != null) && (protocolModel.airplayDevice != null)) {
                protocolModel.discovery.unregisterService(protocolModel.airplayDevice);
            }
        } catch (IOException e) {
            Logger.debug("ProtocolModel", "zeroConfService.reAnnounceService IOException");
            e.printStackTrace();
        } catch (Exception e) {
            Logger.debug("ProtocolModel", "zeroConfService.reAnnounceService Exception");
            e.printStackTrace();
        }
    }
}
