/*
 * Abstract playback contract implemented by MediaPlayerController: load or replay a URL, play,
 * pause, stop and seek, and report position and duration in milliseconds along with preparation
 * and buffer state.
 */
package com.common.utils;

import android.content.Context;

public abstract class PlayerController {
	public abstract int getPosition();

	public abstract void seekTo(int ms);

	public abstract void init(Context context, PlayerListener listener);

	public abstract void setPrepared(boolean prepared);

	public abstract boolean loadVideo(String videoUrl);

	public abstract int getDuration();

	public abstract void setBufferProgress(int percent);

	public abstract boolean replay(String videoUrl);

	public abstract boolean isPlaying();

	public abstract void start();

	public abstract void pause();

	public abstract void stop();

	public abstract int getBufferProgress();

	/**
	 * Returns a play-state rate, which MediaPlayerController keeps at 1 or 0.
	 */
	public abstract float getVolume();

	public abstract boolean isPrepared();

	public abstract void refresh();

	public abstract boolean isLikelyToKeepUp();
}
