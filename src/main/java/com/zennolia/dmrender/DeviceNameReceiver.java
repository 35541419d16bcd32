/*
 * Broadcast receiver that turns a device-name update into a toast and a restart of the renderer
 * service, run through the application. When the network is down it shows only a second,
 * invalid-network toast, so this receiver does not try a restart until another name-update
 * broadcast arrives.
 */
package com.zennolia.dmrender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.changhong.dmr.R;
import com.common.utils.DeviceUtils;
import com.common.utils.Logger;
import com.common.utils.ToastUtils;

class DeviceNameReceiver extends BroadcastReceiver {
    final DMRApplication application;

    DeviceNameReceiver(DMRApplication application) {
        this.application = application;
    }

    public void onReceive(Context context, Intent intent) {
        // Reacts only when the device name is updated. The restart happens only if deviceNameChanged
        // returns true.
        if ("com.google.android.tv.intent.action.USER_DEVICE_NAME_UPDATED".equals(intent.getAction())) {
            Logger.warn("DMRApplication", "name changed");
            // The check is given the application context, not the receiver's context, so it does
            // not depend on which context delivered the broadcast.
            if (DMRApplication.serverConfig.deviceNameChanged(application.getApplicationContext())) {
                Logger.warn("DMRApplication", "name changed222");
                ToastUtils.makeToast(context, R.string.service_name_modify, 0).show();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    application.startRestartThread();
                } else {
                    ToastUtils.makeToast(context, R.string.msg_invalid_network, 0).show();
                }
            }

        }
    }
}
