package com.tv.aplay.handler;

import com.tv.aplay.protocol.model.AirPlayRequest;
import com.tv.aplay.protocol.model.AudioItem;
import com.tv.aplay.protocol.model.VideoItem;

/**
 * Receives audio playback and further audio requests when registered.
 */
public interface PlaybackListener {

	void onAudio(AudioItem audioItem);

	void onVideo(VideoItem videoItem);

	void onSource(String source);

	void onPause();

	void onStop();

	void onRequest(AirPlayRequest request);
}
