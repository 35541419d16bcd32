package com.tv.aplay;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

/**
 * Message 1: arg1 the key, arg2 how often it was pressed; each press seeks 5 s back (LEFT) or on
 * (RIGHT) from the current position.
 */
class SeekEventHandler extends Handler {
	private final VideoActivity activity;

	SeekEventHandler(VideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1 && msg.arg2 > 0) {
			if (msg.arg1 == KeyEvent.KEYCODE_DPAD_LEFT) {
				// Example: three LEFT presses at 60000 ms seek to 45000 ms. A negative result is
				// passed on unchanged.
				activity.onSeekTo(activity.player.getPosition() - msg.arg2 * 5000);
			} else if (msg.arg1 == KeyEvent.KEYCODE_DPAD_RIGHT) {
				activity.onSeekTo(activity.player.getPosition() + msg.arg2 * 5000);
			}
		}
		super.handleMessage(msg);
	}
}
