/*
 * MainHandler tries this listener first for video replacement, and sends it seeks in milliseconds,
 * pause, resume and stop.
 */
package com.tv.aplay.handler;

import com.tv.aplay.protocol.message.AudioItem;

public interface RenderListener {

	void onShowAudio(AudioItem audioItem);

	void onReplaceVideo(String url, float startPosition);

	void onShowPhoto();

	void onPauseVideo();

	void onStartVideo();

	void onSeekTo(int pos);

	void onStopVideo();
}
