/*
 * Wraps an Android MediaPlayer, tracks its lifecycle in a PlayerState field and reports playback
 * events to a caller-supplied Handler as numeric messages. play() resets the player, sets the
 * source and prepares it asynchronously. onPrepared then starts a 300 ms progress timer and posts
 * the duration, and from then on start(), pause(), stop() and the getters act only in the states
 * the field allows. Setup and player errors move the state to ERROR, post 5007 and reset the state
 * to IDLE. setHandler has to come before play(), because the callbacks post to eventHandler
 * without a null check.
 */
package com.zennolia.dmrender;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.common.utils.DeviceUtils;
import com.common.utils.Logger;
import com.common.utils.PlayerState;

import java.io.IOException;
import java.util.Timer;

/**
 * dlna播放类
 */
public class MediaPlayerWrapper implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Follows the MediaPlayer lifecycle. It is null only until the constructor's first
     * setState(IDLE).
     */
    private PlayerState state = null;

    /**
     * Applies a transition only when the current state allows it. Otherwise it returns false and
     * leaves the state as it was, and every caller here ignores that result. For example, from
     * PREPARED a move to PAUSED is rejected, while a move to STARTED is accepted. ERROR and END
     * are accepted from any non-null state.
     */
    private boolean setState(PlayerState state) {
        boolean status = true;

        // A reset returns the player to IDLE from any state.
        if (PlayerState.IDLE == state) {
            this.state = state;
        } else if ((PlayerState.IDLE == this.state) && (PlayerState.INITIALIZED == state)) {
            this.state = state;
        } else if ((PlayerState.INITIALIZED == this.state) &&
                ((PlayerState.PREPARING == state) || (PlayerState.PREPARED == state))) {
            this.state = state;
        } else if ((PlayerState.PREPARING == this.state) && (PlayerState.PREPARED == state)) {
            this.state = state;
        } else if ((PlayerState.PREPARED == this.state) && ((PlayerState.STOPPED == state)
                || (PlayerState.STARTED == state) || (PlayerState.PREPARED == state))) {
            this.state = state;
        } else if ((PlayerState.STARTED == this.state) && ((PlayerState.STOPPED == state)
                || (PlayerState.STARTED == state) || (PlayerState.PAUSED == state)
                || (PlayerState.PLAYBACK_COMPLETED == state))) {
            this.state = state;
        } else if ((PlayerState.PAUSED == this.state) && ((PlayerState.STOPPED == state)
                || (PlayerState.STARTED == state) || (PlayerState.PAUSED == state))) {
            this.state = state;
        } else if ((PlayerState.PLAYBACK_COMPLETED == this.state) && ((PlayerState.STOPPED == state)
                || (PlayerState.STARTED == state) || (PlayerState.PLAYBACK_COMPLETED == state))) {
            this.state = state;
        } else if ((PlayerState.STOPPED == this.state) && ((PlayerState.PREPARING == state)
                || (PlayerState.PREPARED == state) || (PlayerState.STOPPED == state))) {
            this.state = state;
        } else if ((PlayerState.ERROR == this.state) && (PlayerState.IDLE == state)) {
            this.state = state;
        } else if ((null != this.state) && ((PlayerState.ERROR == state) || (PlayerState.END == state))) {
            this.state = state;
        } else {
            status = false;
        }

        return status;
    }

    MediaPlayer player;
    Handler eventHandler;//事件处理
    /**
     * Latest buffering percentage from onBufferingUpdate. Each progress message sends it as arg2.
     */
    int bufferPercent;
    /**
     * Non-null only while progress reporting runs. It is replaced on each prepare and cancelled by
     * play, completion and release.
     */
    Timer progressTimer;

    /**
     * Cancels any earlier timer first, so only one PlaybackProgressTask is running. It then
     * schedules the task every 300 ms after a 300 ms delay and posts message 5001 with the
     * duration in arg1.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        progressTimer = new Timer();
        PlaybackProgressTask task = new PlaybackProgressTask(this);
        progressTimer.schedule(task, 300L, 300L);

        int duration = player.getDuration();
        Message msg = Message.obtain();

        msg.what = 5001;
        msg.arg1 = duration;

        eventHandler.sendMessage(msg);
    }

    /**
     * The field is cleared after cancel() because a cancelled java.util.Timer cannot schedule
     * again, so the next start has to create a new one.
     */
    private void stopProgressTimer() {
        if (null != progressTimer) {
            progressTimer.cancel();

            progressTimer = null;
        }
    }

    /**
     * Creates the MediaPlayer, registers this wrapper for all seven callbacks and resets the
     * player so the tracked state starts at IDLE.
     */
    public MediaPlayerWrapper() {
        if (player == null) {
            player = new MediaPlayer();
        }

        //设置回调监听
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnVideoSizeChangedListener(this);

        player.reset();
        setState(PlayerState.IDLE);
    }

    /**
     * 释放播放
     */
    public synchronized void release() {
        if (null != player) {
            // END is set before the player is released and nulled. From END, start, pause, stop,
            // getDuration and getCurrentPosition all skip the player.
            setState(PlayerState.END);
            stopProgressTimer();

            player.reset();
            player.release();

            player = null;
        }
    }

    /**
     * 跳转播放点
     */
    public synchronized void seekTo(int msec) {
        if (null != player) {
            int duration = player.getDuration();

            // Targets within the last 4000 ms are pulled back to duration - 4000. For example,
            // with a duration of 60000, a request for 58000 seeks to 56000. If the clip lasts 4000
            // ms or less, every non-negative request is dropped.
            if (msec >= duration - 4000) {
                if (duration > 4000) {
                    player.seekTo(duration - 4000);
                }
            } else {
                player.seekTo(msec);
            }
        }
    }

    /**
     * 设置分发handler
     */
    public void setHandler(Handler handler) {
        eventHandler = handler;
    }

    /**
     * 设置surface
     */
    public void setDisplay(SurfaceHolder surfaceHolder) {
        // An IllegalArgumentException here is reported through onError with MEDIA_ERROR_UNKNOWN.
        // The handler then gets 5007 and the state ends at IDLE.
        try {
            player.setDisplay(surfaceHolder);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void play(String mediaUrl) {
        // When DeviceUtils.isZlm60Firmware() and isLocalUrl both hold, the URL gets the _lan_share
        // suffix before it is used.
        if (DeviceUtils.isZlm60Firmware() && (DeviceUtils.isLocalUrl(mediaUrl))) {
            mediaUrl = mediaUrl + "_lan_share";
        }

        Logger.debug("DMRApplication", "Play file:" + mediaUrl);
        try {
            // Progress reporting stops and the player is reset before the new source is set, so
            // calling play during playback starts from IDLE.
            stopProgressTimer();

            player.reset();
            setState(PlayerState.IDLE);
            //设置播放源
            player.setDataSource(mediaUrl);
            setState(PlayerState.INITIALIZED);

            // Returns at once. The flow continues in onPrepared, or in onError if preparing fails.
            player.prepareAsync();//异步准备
            setState(PlayerState.PREPARING);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            // Every setup failure is reported to onError with the same code, -5004.
            onError(player, -5004, 0);
        } catch (SecurityException se) {
            se.printStackTrace();
            onError(player, -5004, 0);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            onError(player, -5004, 0);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            onError(player, -5004, 0);
            // These two cases also call onCompletion, which stops the timer and posts 5003 after
            // 5007. The state stays IDLE, because onError has already reset it and IDLE does not
            // accept PLAYBACK_COMPLETED.
            onCompletion(player);
        } catch (Exception e) {
            e.printStackTrace();
            onError(player, -5004, 0);
            onCompletion(player);
        }
    }

    /**
     * Acts only in STARTED or PAUSED. In any other state the call is ignored without notice.
     */
    public synchronized void pause() {
        if ((state == PlayerState.STARTED) || (state == PlayerState.PAUSED)) {
            player.pause();
            setState(PlayerState.PAUSED);
        }
    }

    /**
     * From STOPPED, start() does nothing, so playing again has to go through play().
     */
    public synchronized void stop() {
        if ((state == PlayerState.PREPARED) || (state == PlayerState.STARTED) || (state == PlayerState.PAUSED)
                || (state == PlayerState.STOPPED) || (state == PlayerState.PLAYBACK_COMPLETED)) {
            if (player != null) {
                player.stop();
            }
            setState(PlayerState.STOPPED);
        }
    }

    public synchronized void start() {
        // Can start() from a prepared, started, paused or playback completed state.
        if ((state == PlayerState.STARTED) || (state == PlayerState.PAUSED)
                || (state == PlayerState.PREPARED) || (state == PlayerState.PLAYBACK_COMPLETED)) {
            player.start();
            setState(PlayerState.STARTED);
        }
    }

    /**
     * Returns 0 in PREPARED and every state outside this list. startProgressTimer reads the
     * duration directly from the player instead.
     */
    public synchronized int getDuration() {
        int milliseconds = 0;

        if ((state == PlayerState.STARTED) || (state == PlayerState.PAUSED) ||
                (state == PlayerState.STOPPED) || (state == PlayerState.PLAYBACK_COMPLETED)) {
            milliseconds = player.getDuration();
        }

        return milliseconds;
    }

    /**
     * After completion it reports the full duration, so progress shows the end. In IDLE,
     * PREPARING, ERROR or END it returns 0.
     */
    public synchronized int getCurrentPosition() {
        int milliseconds = 0;

        if ((state == PlayerState.INITIALIZED) || (state == PlayerState.PREPARED) ||
                (state == PlayerState.STARTED) || (state == PlayerState.PAUSED) || (state == PlayerState.STOPPED)) {
            milliseconds = this.player.getCurrentPosition();
        } else if (state == PlayerState.PLAYBACK_COMPLETED) {
            milliseconds = this.player.getDuration();
        }

        return milliseconds;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Returns -1 once release has cleared the player.
     */
    public int getAudioSessionId() {
        int audioSessionId = -1;
        if (null != player) {
            audioSessionId = player.getAudioSessionId();
        }
        return audioSessionId;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    /**
     * Stops progress messages and posts 5003. The move to PLAYBACK_COMPLETED only takes effect
     * from STARTED or PLAYBACK_COMPLETED.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(PlayerState.PLAYBACK_COMPLETED);
        stopProgressTimer();

        eventHandler.sendEmptyMessage(5003);
        Logger.debug("DMRApplication", "====onCompletion");
    }

    /**
     * Moves to ERROR, posts 5007 and resets the player, then ends in IDLE so that play() can be
     * called again.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setState(PlayerState.ERROR);

        if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what) {
            Logger.debug("DMRApplication", "====MEDIA_ERROR_UNKNOWN, extra:" + extra);
        } else if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
            Logger.debug("DMRApplication", "====MEDIA_ERROR_SERVER_DIED, extra:" + extra);
        } else {
            Logger.debug("DMRApplication", "====onError, what:" + what + "  extra:" + extra);
        }

        eventHandler.sendEmptyMessage(5007);
        try {
            mp.reset();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        setState(PlayerState.IDLE);

        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Logger.debug("DMRApplication", "====onInfo, what:" + what + "  extra:" + extra);

        // Buffering start, or code 32773, posts 5004. Buffering end, or code 32774, posts 5005.
        // Other codes are only logged, and returning false marks the info as not handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            case 32773:
                eventHandler.sendEmptyMessage(5004);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            case 32774:
                eventHandler.sendEmptyMessage(5005);
            default:
                break;
        }
        return false;
    }

    /**
     * The timer starts before 5009 is posted, so message 5001 with the duration is queued ahead of
     * 5009 on the same handler. Playback itself is not started here.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlayerState.PREPARED);

        startProgressTimer();

        Logger.debug("DMRApplication", "====onPrepared");
        eventHandler.sendEmptyMessage(5009);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.debug("DMRApplication", "====onSeekComplete");
        eventHandler.sendEmptyMessage(5008);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.debug("DMRApplication", "====onVideoSizeChanged, width:" + width + "  height:" + height);
    }
}
