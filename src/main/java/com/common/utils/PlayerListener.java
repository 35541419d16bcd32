/*
 * Combines six MediaPlayer callback interfaces so that one object can be passed to every setter in
 * MediaPlayerController.init.
 */
package com.common.utils;

import android.media.MediaPlayer;

public interface PlayerListener extends MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
}
