/*
 * Broadcast receiver that, on either the soft-AP ON or OFF action, calls the application's
 * unregisterSoftApReceiver and then scheduleIdleTimer. A null intent or action throws inside the
 * try block, and the catch only prints it.
 */
package com.zennolia.dmrender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.utils.Logger;

class SoftApReceiver extends BroadcastReceiver {
    final DMRApplication application;

    SoftApReceiver(DMRApplication application) {
        this.application = application;
    }

    public void onReceive(Context context, Intent intent) {
        try {
            Logger.info("DMRApplication", "onReceive  action = " + intent.getAction());
            if ((intent.getAction().equals("android.net.wifi.startSoftAP.ON")) || (intent.getAction().equals("android.net.wifi.startSoftAP.OFF"))) {
                application.unregisterSoftApReceiver();
                application.scheduleIdleTimer();
            }
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
