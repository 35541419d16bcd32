/*
 * Seeks the shared player to seekPosition as it stands when this runs, not when it was posted.
 */
package com.tv.aplay;

class SeekRunnable implements Runnable {
	private final VideoActivity activity;

	SeekRunnable(VideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.player.seekTo(activity.seekPosition);
	}
}
