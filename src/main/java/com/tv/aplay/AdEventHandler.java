package com.tv.aplay;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.common.utils.AdDownloader;
import com.common.utils.AdEntry;

/**
 * Message 0 carries the ad the ad server gave: the pre-roll ad (10006) shows for 5 s with a
 * countdown and then the video starts, and with no picture the video starts at once; the pause ad
 * (10014) shows only while the video is paused.
 */
class AdEventHandler extends Handler {
	private final VideoActivity activity;

	AdEventHandler(VideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		AdEntry entry = (AdEntry) msg.obj;
		if (msg.what == 0 && entry != null) {
			if (entry.adType == 10006) {
				// Only image (1) and GIF (2) are shown. Video, unsupported and no-ad start the
				// video at once.
				if (entry.picType == 1 || entry.picType == 2) {
					if (entry.picType == 1) {
						activity.adViewStart.setImageBitmap(entry.bitmap);
						activity.adViewStart.setVisibility(View.VISIBLE);
					} else {
						activity.adGifViewStart.setMovie(entry.gifData);
						activity.adGifViewStart.setVisibility(View.VISIBLE);
					}
					// The impression is reported only once a picture is actually on screen; both
					// URLs get the report.
					AdDownloader.getInstance().reportAd(entry.reportUrl);
					AdDownloader.getInstance().reportAd(entry.thirdPartyReportUrl);
					activity.controlHelper.hideViews();
					activity.adContent.setVisibility(View.VISIBLE);
					activity.startAdTimer(5);
					// Message 11 after 5000 ms ends the ad, while the countdown timer updates the
					// seconds shown.
					activity.adHandler.sendEmptyMessageDelayed(11, 1000 * 5);
				} else {
					activity.isPlayingAD = false;
					activity.startVideo();
				}
			} else if (entry.adType == 10014 && activity.adShowing && !activity.player.isPlaying()) {
				if (entry.picType == 1) {
					activity.adView.setImageBitmap(entry.bitmap);
					activity.adView.setVisibility(View.VISIBLE);
				} else if (entry.picType == 2) {
					activity.adGifView.setMovie(entry.gifData);
					activity.adGifView.setVisibility(View.VISIBLE);
				}
				AdDownloader.getInstance().reportAd(entry.reportUrl);
				AdDownloader.getInstance().reportAd(entry.thirdPartyReportUrl);
			}
		}
		super.handleMessage(msg);
	}
}
