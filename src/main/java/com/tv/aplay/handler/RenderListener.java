package com.tv.aplay.handler;

import com.tv.aplay.protocol.model.AudioItem;

/**
 * Receives video control events while a renderer is registered.
 */
public interface RenderListener {

	void onAudio(AudioItem audioItem);

	void onVideo(String url, float startPosition);

	void onAssetReady();

	void onPause();

	void onReplay();

	void onSeek(int pos);

	void onStop();
}
