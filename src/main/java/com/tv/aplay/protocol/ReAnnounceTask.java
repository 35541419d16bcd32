/*
 * Timer task that ProtocolModel runs every 5 s once the 102 event arrives, keeping the airplay
 * record published. It reads the model's discovery and airplayDevice without locking, and does
 * nothing when either is null, as after stopDiscovery or closeDiscovery. Every exception is caught
 * and logged, because an exception escaping a TimerTask ends its Timer.
 */
package com.tv.aplay.protocol;

import com.common.utils.Logger;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Registers the airplay record again; a record that is still registered is left as it is.
 */
class ReAnnounceTask extends TimerTask {

    final ProtocolModel protocolModel;

    ReAnnounceTask(ProtocolModel model) {
        protocolModel = model;
    }

    public void run() {
        try {
            if ((protocolModel.discovery != null) && (protocolModel.airplayDevice != null)) {
                protocolModel.discovery.registerService(protocolModel.airplayDevice);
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
