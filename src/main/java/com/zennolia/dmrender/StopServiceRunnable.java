/*
 * Runnable that stops RenderService only when DeviceUtils reports it running. Otherwise it sends
 * no stop intent.
 */
package com.zennolia.dmrender;

import android.content.Intent;

import com.common.utils.DeviceUtils;
import com.zennolia.service.RenderService;

class StopServiceRunnable implements Runnable {
    final DMRApplication application;

    StopServiceRunnable(DMRApplication application) {
        this.application = application;
    }

    public void run() {
        if (DeviceUtils.isServiceRunning(application.getApplicationContext(), RenderService.class.getName())) {
            application.stopService(new Intent(application.getApplicationContext(), RenderService.class));
        }
    }
}
