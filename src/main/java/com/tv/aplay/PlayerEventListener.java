/*
 * Routes the shared player's callbacks into VideoActivity: preparation starts playback, enables
 * the controls and timers, buffering and seeking show and hide the loader, and completion or error
 * report the stopped state and close the screen.
 */
package com.tv.aplay;

import android.media.MediaPlayer;

import com.changhong.dmr.R;
import com.common.utils.PlayerListener;

/**
 * The shared player's events for the video screen.
 */
class PlayerEventListener implements PlayerListener {
	private final VideoActivity activity;

	PlayerEventListener(VideoActivity activity) {
		this.activity = activity;
	}

	/** Starts where the sender asked (a fraction of the duration), unless an ad still runs. */
	@Override
	public void onPrepared(MediaPlayer mp) {
		activity.player.setPrepared(true);
		// The player's and the activity's prepared and playing flags are set before any seek or
		// start.
		activity.isPrepared = true;
		activity.isPlaying = true;
		// Example: a 600000 ms video with startPosition 0.25 seeks to 150000 ms; 0 or less starts
		// at the beginning.
		if (activity.startPosition > 0)
			activity.player.seekTo((int) (activity.player.getDuration() * activity.startPosition));
		activity.startVideo();
		activity.pauseAndPlayButton.setEnabled(true);
		activity.stopButton.setEnabled(true);
		// The tag and icons switch the button to its pause look now that playback runs; the
		// current focus is passed so a focused button keeps its focused icon.
		activity.pauseAndPlayButton.setTag("pause");
		activity.pauseAndPlayButton.setDisabledIconsWithFocus(R.drawable.con_pause_nor, R.drawable.con_pause_focus,
				R.drawable.con_pause_press, R.drawable.con_pause_dis_nor, R.drawable.con_pause_dis_focus,
				R.string.video_control_pause, activity.pauseAndPlayButton.isFocused());
		activity.startProgressTimer();
		activity.controlHelper.start();
		// State 1002 is reported only after the controls and the progress timer are running.
		activity.protocolModel.setPlayState(1002);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			// showBuffering leaves the video picture visible behind the loader, unlike
			// showLoading's opaque background.
			activity.showBuffering(activity.loadingLayout, activity.bufferSpeedView);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			activity.hideLoading(activity.loadingLayout, activity.bufferSpeedView);
		}
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		activity.hideLoading(activity.loadingLayout, activity.bufferSpeedView);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		activity.player.setBufferProgress(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion and errors both report state 1004 and finish the screen.
		activity.protocolModel.setPlayState(1004);
		activity.finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		activity.protocolModel.setPlayState(1004);
		activity.finish();
		return true;
	}
}
