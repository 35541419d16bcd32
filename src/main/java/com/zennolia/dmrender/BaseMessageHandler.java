/*
 * Handler that sends every message to the owning BaseActivity's handleMessage after the default
 * Handler processing has run.
 */
package com.zennolia.dmrender;

import android.os.Handler;
import android.os.Message;

class BaseMessageHandler extends Handler {
    final BaseActivity owner;

    BaseMessageHandler(BaseActivity baseActivity) {
        this.owner = baseActivity;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        owner.handleMessage(msg);
    }
}
