/*
 * MainHandler tries this listener first for audio play, pause and stop, and sends it replayed
 * 3004/3005 requests and other player messages.
 */
package com.tv.aplay.handler;

import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.protocol.message.VideoItem;

public interface PlaybackListener {

	void onShowAudio(AudioItem audioItem);

	void onShowVideo(VideoItem videoItem);

	void onShowPhoto(String source);

	void onPauseAudio();

	void onStopAudio();

	void onPlayerMessage(AirPlayRequest request);
}
