package com.tv.aplay;

import android.os.Handler;
import android.os.Message;

/** Message 10: the screen was stopped without finishing, so it finishes. */
class StopCheckHandler extends Handler {
	private final VideoActivity activity;

	StopCheckHandler(VideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// Other message codes get only the base Handler's handling.
		if (msg.what == 10)
			activity.finish();
		super.handleMessage(msg);
	}
}
