/*
 * Receives AdLoadTask's results on the uiHandler's thread. What 1 forwards the entry to
 * loader.handler as what 0 when a handler is set, and both 0 and 1 clear loader.requesting so
 * another request may start.
 */
package com.common.utils;

import android.os.Handler;
import android.os.Message;

class AdLoaderHandler extends Handler {
	final AdDownloader loader;
	AdLoaderHandler(AdDownloader loader) {
		this.loader = loader;
	}
	@Override
	public void handleMessage(Message message) {	
		switch(message.what) {
		case 0:
			loader.requesting = false;
			break;
		case 1:
			if (loader.handler != null) {
				Message uiMessage = loader.handler.obtainMessage();
				uiMessage.what = 0;
				uiMessage.obj = message.obj;
				loader.handler.sendMessage(uiMessage);
			}
			loader.requesting = false;
			break;
		default:
			break;
		}
	}
}
