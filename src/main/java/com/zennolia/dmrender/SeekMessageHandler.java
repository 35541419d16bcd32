/*
 * Handler that turns a held left or right key into a relative seek target and passes it to the
 * activity's onRenderProgress. Message 1 carries the key code in arg1 and a repeat count in arg2.
 * Counts of 0 or less, and all other keys, are ignored.
 */
package com.zennolia.dmrender;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

class SeekMessageHandler
        extends Handler {
    final RenderPlayerActivity activity;

    SeekMessageHandler(RenderPlayerActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            int keyvalue = msg.arg1;
            int keytime = msg.arg2;
            if (keytime > 0 && (keyvalue == KeyEvent.KEYCODE_DPAD_LEFT || keyvalue == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                // Each count moves the target by 5000 ms. For example, position 60000 with a count
                // of 3 on DPAD_LEFT gives 45000. A negative result is passed on as it is.
                int targetPos = 0;

                if (keyvalue == KeyEvent.KEYCODE_DPAD_LEFT) {
                    targetPos = activity.getPosition() - keytime * 5000;
                } else if (keyvalue == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    targetPos = activity.getPosition() + keytime * 5000;
                }

                activity.onRenderProgress(targetPos);
            }
        }
        super.handleMessage(msg);
    }
}
