package org.syvorix.metadata;

/**
 * Supplies playback data to the renderer. getPosition and releaseWakeLock are both formatted as
 * milliseconds; acquireWakeLock is read as a state code from 0 to 3.
 */
public interface PlaybackStateSource {
      int getPosition();
      int acquireWakeLock();
      int releaseWakeLock();
}
