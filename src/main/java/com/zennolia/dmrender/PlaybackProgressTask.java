/*
 * Runs on the progress timer's thread every 300 ms. It posts message 5002 with the player's
 * current position in arg1 and the last buffering percentage in arg2.
 */
package com.zennolia.dmrender;

import android.os.Message;

import java.util.TimerTask;

class PlaybackProgressTask
        extends TimerTask {
    final MediaPlayerWrapper owner;

    PlaybackProgressTask(MediaPlayerWrapper mediaPlayerWrapper) {
        this.owner = mediaPlayerWrapper;
    }

    @Override
    public void run() {
        int duration = owner.player.getCurrentPosition();
        Message msg = Message.obtain();
        msg.what = 5002;
        msg.arg1 = duration;
        msg.arg2 = owner.bufferPercent;
        owner.eventHandler.sendMessage(msg);
    }
}
