/*
 * Runs on a worker thread to fetch one ad's metadata, pick a loading path from its source URL
 * type, and report to the downloader's uiHandler. A what 1 message carries a ready AdEntry, and a
 * what 0 message only signals that the request ended without one.
 */
package com.common.utils;

import android.os.Message;

class AdLoadTask implements Runnable {
	final AdDownloader loader;
	private final int adId;
	
	AdLoadTask(AdDownloader loader, int adId) {
		this.loader = loader;
		this.adId = adId;
	}
	
	@Override
	public void run() {
		AdEntry ad = loader.fetchAdInfo(adId);
		if (ad != null) {
			// Both the source and the click URL must be non-empty; otherwise nothing is posted
			// except the closing what 0.
			if (ad.sourceUrl != null && ad.sourceUrl.length() > 0 && ad.clickUrl != null && ad.clickUrl.length() > 0) {
				if (loader.isImage(ad.sourceUrl)) {
					if (loader.loadImageAndNotify(ad)) {
						return;
					}
				} else if (loader.isGif(ad.sourceUrl)) {
					// A GIF that fails to load as an animation is retried as a still image, and if
					// both fail, control falls through to the closing what 0.
					if (loader.loadGifAndNotify(ad)) {
						return;
					}
					if (loader.loadImageAndNotify(ad)) {
						return;
					}
				} else if (loader.isVideo(ad.sourceUrl)) {
					// 视频广告
					ad.picType = 3;
					Message message = loader.uiHandler.obtainMessage();
					message.what = 1;
					message.obj = ad;
					loader.uiHandler.sendMessage(message);
					return;
				} else {
					// 不支持的广告类型
					ad.picType = 0;
					Message message = loader.uiHandler.obtainMessage();
					message.what = 1;
					message.obj = ad;
					loader.uiHandler.sendMessage(message);
					return;
				}		
			}
		} else {
			// For this id a missing entry is replaced by a synthesized one with only its type and
			// picType 10. This branch does not return, so what 0 is sent right after it.
			if (adId == 10006) {
				AdEntry agreement = new AdEntry();
				agreement.adType = adId;
				agreement.picType = 10;
				Message message = loader.uiHandler.obtainMessage();
				message.what = 1;
				message.obj = agreement;
				loader.uiHandler.sendMessage(message);
			}			
		}
		loader.uiHandler.sendEmptyMessage(0);
	}
}
