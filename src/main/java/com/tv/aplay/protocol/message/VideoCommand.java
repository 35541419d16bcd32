/*
 * Holds the player state for a GET /playback-info answer: duration, position and rate as floats,
 * four readiness and buffer flags, and two lists of time ranges. As a ServerCommand it keeps the
 * connection that asked. Each value keeps its default (0, false or null) until its setter runs.
 */
package com.tv.aplay.protocol.message;

import com.tv.aplay.http.AbsSocketHandler;

import java.util.List;

/** GET /playback-info: the player's state. */
public class VideoCommand extends ServerCommand {
	/** A time range in seconds. */
	public class TimeRange {
		/**
		 * TimeRange is an inner, non-static class, so each one is made from a VideoCommand
		 * instance, as command.new TimeRange().
		 */
		public float start;
		public float duration;
	}

	private float duration;
	private float position;
	private boolean readyToPlay;
	private boolean playbackBufferEmpty;
	private boolean playbackBufferFull;
	private boolean likelyToKeepUp;
	private float rate;
	private List<TimeRange> loadedTimeRanges;
	private List<TimeRange> seekableTimeRanges;

	public VideoCommand(AbsSocketHandler server) {
		// 0x800068 & 0xFFFF0000 = 0x800000, so getFlags marks it as answered by the connection.
		super(0x800068, server);
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public float getPosition() {
		return position;
	}

	public void setPosition(float position) {
		this.position = position;
	}

	public boolean isReadyToPlay() {
		return readyToPlay;
	}

	public void setReadyToPlay(boolean readyToPlay) {
		this.readyToPlay = readyToPlay;
	}

	public boolean isPlaybackBufferEmpty() {
		return playbackBufferEmpty;
	}

	public void setBufferEmpty(boolean empty) {
		this.playbackBufferEmpty = empty;
	}

	public boolean isPlaybackBufferFull() {
		return playbackBufferFull;
	}

	public void setBufferFull(boolean full) {
		this.playbackBufferFull = full;
	}

	public boolean isLikelyToKeepUp() {
		return likelyToKeepUp;
	}

	public void setLikelyToKeepUp(boolean likelyToKeepUp) {
		this.likelyToKeepUp = likelyToKeepUp;
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	public List<TimeRange> getLoadedTimeRanges() {
		return loadedTimeRanges;
	}

	public void setLoadedRanges(List<TimeRange> ranges) {
		// The list reference is stored as given, so changes the caller makes later show through
		// getLoadedTimeRanges; the seekable list below is kept the same way.
		this.loadedTimeRanges = ranges;
	}

	public List<TimeRange> getSeekableTimeRanges() {
		return seekableTimeRanges;
	}

	public void setSeekableRanges(List<TimeRange> ranges) {
		this.seekableTimeRanges = ranges;
	}
}
