/*
 * Handler that acts on two application events. Message 1001 first clears the ServiceStateUtils
 * listener and then runs the application's network-status check. Message 1002 runs the
 * service-stop handling. Any other code is only logged.
 */
package com.zennolia.dmrender;

import android.os.Handler;
import android.os.Message;

import com.common.utils.Logger;
import com.zennolia.service.ServiceStateUtils;

class ApEventHandler extends Handler {
    final DMRApplication application;

    ApEventHandler(DMRApplication application) {
        this.application = application;
    }

    public void handleMessage(Message msg) {
        Logger.warn("DMRApplication", "apEventHandler msg.what:" + msg.what);
        if (msg.what == 1001) {
            ServiceStateUtils.getInstance().setListener(null);
            application.handleNetworkStatusChange(application.getApplicationContext());
        } else if (msg.what == 1002) {
            application.handleServiceStop(application.getApplicationContext());
        }
    }
}
