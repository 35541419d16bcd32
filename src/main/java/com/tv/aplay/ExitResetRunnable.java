package com.tv.aplay;

/**
 * Clears the back-press count once the 3 s window for a second press has passed.
 */
class ExitResetRunnable implements Runnable {
	private VideoActivity video;
	private PhotoActivity photo;

	ExitResetRunnable(VideoActivity activity) {
		video = activity;
	}

	ExitResetRunnable(PhotoActivity activity) {
		photo = activity;
	}

	@Override
	public void run() {
		// The constructor used sets exactly one of the two; the other stays null.
		if (video != null) {
			video.exitPressCount = 0;
		} else {
			photo.backPressCount = 0;
		}
	}
}
