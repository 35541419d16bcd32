/*
 * Handler that passes each message's what code straight to the application's showUpgradeView and
 * ignores the message's args and payload.
 */
package com.zennolia.dmrender;

import android.os.Handler;
import android.os.Message;

class AppMessageHandler extends Handler {
    final DMRApplication application;

    AppMessageHandler(DMRApplication application) {
        this.application = application;
    }

    public void handleMessage(Message msg) {
        application.showUpgradeView(msg.what);
    }
}
