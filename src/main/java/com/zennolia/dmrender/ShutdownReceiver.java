/*
 * Broadcast receiver that finishes the owning BaseActivity when it receives the shutdown action
 * string. A null intent, or any other action, is ignored.
 */
package com.zennolia.dmrender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.utils.Logger;

class ShutdownReceiver extends BroadcastReceiver {
    final BaseActivity owner;

    ShutdownReceiver(BaseActivity baseActivity) {
        this.owner = baseActivity;
    }

    public void onReceive(Context context, Intent intent) {
        if ((intent != null) && ("STR_CHiQ_SHUTDOWN".equals(intent.getAction()))) {
            Logger.debug("BaseActivity", " 1 onReceive  action" + intent.getAction());
            owner.finish();
        }
    }
}
