/*
 * Handles the pre-roll ad's messages on the looper it was built with, changing VideoActivity's ad
 * views, countdown text and ad flag directly.
 */
package com.tv.aplay;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * 11 ends the pre-roll ad and starts the video; 12 shows the seconds the ad has left.
 */
class AdMessageHandler extends Handler {
	private final VideoActivity activity;

	AdMessageHandler(VideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 11:
			// Both the image and the GIF view are hidden and emptied, whichever one showed the ad,
			// so the picture is released before playback starts.
			activity.adViewStart.setVisibility(View.INVISIBLE);
			activity.adViewStart.setImageBitmap(null);
			activity.adGifViewStart.setVisibility(View.INVISIBLE);
			activity.adGifViewStart.clear();
			activity.adContent.setVisibility(View.INVISIBLE);
			activity.isPlayingAD = false;
			activity.startVideo();
			break;
		case 12:
			// Shows the countdown as a plain decimal number.
			activity.adTimeView.setText(activity.adCountdown + "");
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
}
