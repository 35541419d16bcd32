package org.syvorix.metadata;

/**
 * Supplies playback data to the renderer. getPosition and getDuration are both formatted as
 * milliseconds; getPlaybackState is read as a state code from 0 to 3.
 */
public interface PlaybackStateSource {
      int getPosition();
      int getPlaybackState();
      int getDuration();
}
