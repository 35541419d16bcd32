/*
 * Turns Message codes into activity launches on a MainHandler: code 10 opens the photo screen, 11
 * or 20 opens the video screen for msg.obj, and any other code is ignored.
 */
package com.tv.aplay.handler;

import android.os.Handler;
import android.os.Message;

import com.tv.aplay.protocol.message.AirPlayRequest;

class ActivityHandler extends Handler {

    final MainHandler mainHandler;

    ActivityHandler (MainHandler mainHandler) {
        super();
        this.mainHandler = mainHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 10) {
            mainHandler.startPhotoActivity();
        } else if (msg.what == 11 || msg.what == 20) {
            mainHandler.startVideoActivity((AirPlayRequest) msg.obj);
        }
    }
}
