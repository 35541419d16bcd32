package org.syvorix.metadata;

public interface PlaybackCallback {
	void onMessage(int what, String message);

	/**
	 * A RenderingControl change: 1202 with the new volume, 1203 with the new mute flag.
	 */
	void onRenderingControl(int what, int value);

	void onItemChanged(MediaItem mediaItem, String itemUri);

	void onStateChanged(int state);

	/**
	 * Polled by the caller, unlike the notification methods above.
	 */
	int getMute();

	int getVolume();
}
