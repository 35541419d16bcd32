package org.syvorix.metadata;

public interface PlaybackCallback {
	void onMessage(int what, String message);

	/**
	 * Both values are counted in whole seconds.
	 */
	void onProgress(int currentPositionSeconds, int totalDurationSeconds);

	void onItemChanged(MediaItem mediaItem, String itemUri);

	void onStateChanged(int state);

	/**
	 * Polled by the caller, unlike the notification methods above.
	 */
	int getVolume();

	int getPosition();
}
