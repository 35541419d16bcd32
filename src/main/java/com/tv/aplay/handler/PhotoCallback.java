package com.tv.aplay.handler;

import android.graphics.Bitmap;

import com.tv.aplay.protocol.model.AudioItem;
import com.tv.aplay.protocol.model.VideoItem;

/**
 * Receives photo and media events while a photo view is shown.
 */
public interface PhotoCallback {

	void onAudio(AudioItem audioItem);

	void onVideo(VideoItem videoItem);

	void onSource(String source);

	void showBitmap(Bitmap bitmap);

	void onStop();
}
