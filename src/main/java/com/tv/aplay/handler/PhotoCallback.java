/*
 * MainHandler gives this callback photo bitmaps ahead of the other listeners, plus video, audio,
 * slideshow state and stop events.
 */
package com.tv.aplay.handler;

import android.graphics.Bitmap;

import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.protocol.message.VideoItem;

public interface PhotoCallback {

	void onShowAudio(AudioItem audioItem);

	void onShowVideo(VideoItem videoItem);

	void onSlideShowState(String state);

	void onShowPhoto(Bitmap bitmap);

	void onStopPhoto();
}
