/*
 * Drives one MediaPlayer to meet the PlayerController contract, with every method synchronized so
 * that listener callbacks and UI calls see consistent state. init wires a PlayerListener to all
 * player events and resets the player. loadVideo or replay then reset it, set the source and start
 * asynchronous preparation. They clear prepared, which is set again from outside through
 * setPrepared or by start, and which gates position, duration, seek and pause. volume is a 1 or 0
 * play flag rather than audio volume, kept in step by start, pause, stop and refresh.
 */
package com.common.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

public class MediaPlayerController extends PlayerController {
	/**
	 * 1 while playing, 0 otherwise; never passed to the MediaPlayer.
	 */
	private float volume;

	/**
	 * Guards the calls that should only reach the MediaPlayer once a source is prepared.
	 */
	private boolean prepared;

	private MediaPlayer mediaPlayer;

	/**
	 * Last percentage passed to setBufferProgress; only stored and returned.
	 */
	private int bufferProgress;

	public MediaPlayerController() {
		super();
		this.volume = 0;
		this.prepared = false;
		this.mediaPlayer = new MediaPlayer();
	}

	@Override
	public synchronized int getPosition() {
		if (mediaPlayer != null && prepared) {
			return mediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	@Override
	public synchronized void seekTo(int milliseconds) {
		if (prepared && mediaPlayer != null) {
			int duration = mediaPlayer.getDuration();

			// Seeks are clamped to 4 s before the end. With a 60000 ms duration, a request for
			// 58000 goes to 56000; with a duration of 4000 ms or less, any non-negative target is
			// ignored.
			if (milliseconds >= duration - 4000) {
				if (duration > 4000) {
					mediaPlayer.seekTo(duration - 4000);
				}
			} else {
				mediaPlayer.seekTo(milliseconds);
			}
		}
	}

	@Override
	public synchronized void init(Context context, PlayerListener listener) {
		mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mediaPlayer.setOnPreparedListener(listener);
		mediaPlayer.setOnBufferingUpdateListener(listener);
		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setOnErrorListener(listener);
		mediaPlayer.setOnSeekCompleteListener(listener);
		mediaPlayer.setOnInfoListener(listener);

		// reset returns the player to its idle state, ready for setDataSource.
		mediaPlayer.reset();
	}

	public synchronized void setDisplay(SurfaceHolder holder) {
		Surface surface = holder.getSurface();
		// A missing or invalid surface is skipped rather than handed to the player.
		if (surface != null && surface.isValid()) {
			mediaPlayer.setDisplay(holder);
			mediaPlayer.setScreenOnWhilePlaying(true);
		}
	}

	@Override
	public synchronized void setPrepared(boolean prepared) {
		this.prepared = prepared;
	}

	@Override
	public synchronized boolean loadVideo(String videoUrl) {
		boolean result = false;

		Logger.info("MyPlayerController", "videoUrl : " + videoUrl);

		try {
			mediaPlayer.reset();
			prepared = false;
			mediaPlayer.setDataSource(videoUrl);
			// Returning true only means preparation has started; readiness arrives through the
			// listener's onPrepared.
			mediaPlayer.prepareAsync();
			result = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public synchronized int getDuration() {
		if (mediaPlayer != null && prepared) {
			return mediaPlayer.getDuration();
		}

		return 0;
	}

	@Override
	public synchronized void setBufferProgress(int percent) {
		this.bufferProgress = percent;
	}

	@Override
	public synchronized boolean replay(String videoUrl) {
		boolean result = false;

		Logger.info("MyPlayerController", "replay videoUrl : " + videoUrl);

		if (mediaPlayer != null) {
			prepared = false;
			volume = 0.0f;

			// Unlike loadVideo, replay also clears volume and stops a playing source before
			// resetting.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(videoUrl);
				mediaPlayer.prepareAsync();
				result = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public synchronized boolean isPlaying() {
		boolean result = false;

		if (mediaPlayer != null) {
			try {
				// MediaPlayer.isPlaying can throw in an error state; such a failure is reported as
				// false.
				result = mediaPlayer.isPlaying();

				Logger.debug("MyPlayerController", "isPlaying:" + result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public synchronized void start() {

		Logger.debug("MyPlayerController", "mediaplayer  start");

		if (!isPlaying()) {
			Logger.info("MyPlayerController", "start video");

			// start marks the player prepared itself and does not check the flag first.
			prepared = true;
			volume = 1;
			mediaPlayer.start();

		}

	}

	@Override
	public synchronized void pause() {
		Logger.debug("MyPlayerController", "mediaplayer pause");

		if (prepared && isPlaying()) {
			mediaPlayer.pause();
			volume = 0;
		}
	}

	@Override
	public synchronized void stop() {
		// Cleared before reset so that position and duration report 0 from here on.
		prepared = false; // Ensure Prepared false

		if (mediaPlayer != null) {
			// Stop playing
			Logger.debug("MyPlayerController", "mediaPlayer stop");

			volume = 0;
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
		}
	}

	@Override
	public synchronized int getBufferProgress() {
		return bufferProgress;
	}

	@Override
	public synchronized float getVolume() {
		return volume;
	}

	@Override
	public synchronized boolean isPrepared() {
		return prepared;
	}

	/** Brings the rate (volume) in line with whether the player really plays. */
	@Override
	public synchronized void refresh() {
		volume = isPlaying() ? 1 : 0;
	}

	@Override
	public synchronized boolean isLikelyToKeepUp() {
		// Reports the prepared state only; buffer progress is not consulted.
		return prepared;
	}
}
