/*
 * Dispatches player activity events on the handler's thread. It turns playback events (5001 to
 * 5009), album art (11), photo refresh (12) and finish requests (10) into UI and state changes.
 * The flags adPending and mediaActive link the cases: 5007 flags an error, 5001 marks playback
 * live, and 5003 reads both flags to switch resources, finish after two seconds, or show a load
 * error.
 */
package com.zennolia.dmrender;

import android.graphics.Bitmap;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Message;

import com.changhong.dmr.R;
import com.common.utils.Logger;

import java.util.Timer;

class PlayerEventHandler extends Handler {
    final RenderPlayerActivity activity;

    PlayerEventHandler(RenderPlayerActivity playeractivity) {
        activity = playeractivity;
    }

    public void handleMessage(Message message) {
        switch (message.what) {
     case 10:
    	        activity.finish();
                break;

    // Playback started: clears the error flag and fills in the duration only while the label still
    // reads "00:00". It then reports states 1301 and 1102.
    case 5001:
                Logger.logDebug("==================>PlayController.MEDIA_PLAYER_START");
                if (activity.controlHider != null)
                    activity.controlHider.resume();
                activity.adPending = false;
                activity.mediaActive = true;
                if ("00:00".equals(activity.durationText.getText()))
                    activity.setDurationUi(message.arg1);
                activity.notifyRenderState(1301);
                activity.notifyRenderState(1102);
                Logger.logDebug((new StringBuilder("===================mType:")).append(activity.renderType).toString());
                // Audio (renderType 2) gets a new Visualizer on the player's audio session. An
                // earlier instance is released first only if it is still enabled.
                if (activity.renderType == 2) {
                    try {
                        if (activity.visualizer != null && activity.visualizer.getEnabled()) {
                            activity.visualizer.setEnabled(false);
                            activity.visualizer.release();
                            activity.visualizer = null;
                        }
                        activity.visualizer = new Visualizer(activity.player.getAudioSessionId());
                        // The capture size starts at 128. It is lowered to getMaxCaptureRate()
                        // when that is smaller, then raised to the lower bound of
                        // getCaptureSizeRange() when below it. For example, a max rate of 100 and
                        // a lower bound of 128 take i from 128 to 100 and back to 128.
                        int i = 128;
                        if (128 > android.media.audiofx.Visualizer.getMaxCaptureRate())
                            i = android.media.audiofx.Visualizer.getMaxCaptureRate();
                        if (i < android.media.audiofx.Visualizer.getCaptureSizeRange()[0])
                            i = android.media.audiofx.Visualizer.getCaptureSizeRange()[0];
                        activity.visualizer.setCaptureSize(i);
                    }
                    catch (UnsupportedOperationException unsupportedoperationexception) {
                        activity.visualizer = null;
                    }
                    catch (RuntimeException runtimeexception) {
                        activity.visualizer = null;
                    }
                    if (activity.visualizer != null) {
                        // Registers for FFT capture only (waveform false, fft true) at a quarter
                        // of the maximum rate; each capture comes back through VisualizerListener
                        // as message 5006.
                        activity.visualizer.setDataCaptureListener(new VisualizerListener(this), android.media.audiofx.Visualizer.getMaxCaptureRate() / 4, false, true);
                        activity.visualizer.setEnabled(true);
                    }
                }
                activity.playPauseButton.setTag("pause");
                activity.playPauseButton.setDisabledIconsWithFocus(R.drawable.con_pause_nor, R.drawable.con_pause_focus, R.drawable.con_pause_press, R.drawable.con_pause_dis_nor, R.drawable.con_pause_dis_focus, R.string.video_control_pause, activity.playPauseButton.isFocused());
                activity.playPauseButton.setEnabled(true);
                activity.stopButton.setEnabled(true);
                activity.playPauseButton.requestFocus();
                // A message held while playback was starting is sent through the activity's
                // handler once, then dropped.
                if (activity.pendingMessage != null) {
                    activity.handler.sendMessage(activity.pendingMessage);
                    activity.pendingMessage = null;
                }
                break;
    case 5002:
                activity.updateProgressUi(message.arg1, message.arg2);
                break;
    // Playback completed. If playback never became active, switchCount is incremented; if
    // resources remain, the item restarts at that index and the rest of l2 is skipped. Example:
    // with 3 resources and switchCount 0, j becomes 1 and since 3 > 1, playback restarts at index
    // 1.
    case 5003:
        	    Logger.logDebug("==================>PlayController.MEDIA_PLAYER_COMPLETED");
        	    l2: {
        	    	int i;
        	    	if (!activity.mediaActive) {
        	    		i = activity.item.getResources().size();
                		RenderPlayerActivity playeractivity = activity;
                		int j = 1 + playeractivity.switchCount;
                		playeractivity.switchCount = j;
                		if (i > j) {
                			activity.startPlayback(activity.item, activity.switchCount);
                			activity.adPending = false;
                			activity.mediaActive = false;
                			break l2;
                		}
                	}
                	// Otherwise the completion notice is shown. If a player exists, it is reported
                	// as state 1104, stopped, released and cleared, and the activity finishes two
                	// seconds later unless an error was flagged.
                	activity.showLoading(R.string.alert_message_on_completed, false);
                	if(activity.player != null) {
                		activity.playPauseButton.setEnabled(false);
                		activity.stopButton.setEnabled(false);
                		Logger.debug("RenderPlayerActivity", "notifyEvent(ChRenderActonState.ACTION_STOP)");
                		activity.notifyRenderState(1104);
                		activity.player.stop();
                		activity.player.release();
                		activity.player = null;
                		activity.mediaActive = false;
                		activity.releaseVisualizerKeepView();
                		if (!activity.adPending) {
                			activity.exitTimer = new Timer();
                			FinishActivityTask finishtask = new FinishActivityTask(this);
                			activity.exitTimer.schedule(finishtask, 2000L);
                		}
                	}
        	    }
        	    // An error flagged by 5007 shows the audio or video load error and schedules
        	    // FinishTask after two seconds. A resource switch above clears adPending first, so
        	    // this fires only when no switch happened.
        	    if (activity.adPending) {
        	    	activity.initScreenScale();
        	    	if (activity.renderType == 2)
        	    		activity.showLoading(R.string.load_audio_error, false);
        	    	else
        	    		activity.showLoading(R.string.load_video_error, false);
        	    	activity.exitTimer = new Timer();
        	    	FinishTask finishtask1 = new FinishTask(this);
		    		activity.exitTimer.schedule(finishtask1, 2000L);
		    	}
		        break;
    // Buffering: while media is active, a loading view appears and the control hider pauses. Codes
    // 5005 and 5008 rescale the screen and resume the hider.
    case 5004:
        	    if (activity.mediaActive) {
        	    	activity.showLoadingView(R.string.loading_info, true);
        	    	if (activity.controlHider != null)
        	    		activity.controlHider.pause();
        	    }
        	    break;
    case 5005:
    case 5008:
                if (activity.mediaActive) {
                    activity.initScreenScale();
                    if (activity.controlHider != null)
                        activity.controlHider.resume();
                }
                break;
    case 5006:
                // FFT bytes are drawn only for audio and only while the visualizer view exists.
                if (activity.renderType == 2 && activity.visualizerView != null)
                    activity.visualizerView.updateWaveform((byte[])(byte[])message.obj);
                break;
    case 5007:
                // An error only sets adPending; the reaction waits for the completion event 5003.
                Logger.logDebug("==================>PlayController.MEDIA_PLAYER_ERROR");
                activity.adPending = true;
                break;
    case 5009:
                activity.isPrepared = true;
                activity.startVideo();
                break;

            // Album art from AlbumArtDecoder; postInvalidate forces a redraw whichever image was
            // set.
            case 11:
                if (message.obj == null)
                    activity.albumImage.setImageResource(R.drawable.default_album);
                else
                    activity.albumImage.setImageBitmap((Bitmap)message.obj);
                activity.albumImage.postInvalidate();
                break;
            // Photo refresh: the previous bitmap goes to photoOne with the disappear animation,
            // and the new one goes to photoTwo with the show animation. Null or recycled bitmaps
            // are skipped.
            case 12:
                activity.initScreenScale();
                if (activity.photoBitmapTwo != null && !activity.photoBitmapTwo.isRecycled()) {
                    activity.photoOne.setImageBitmap(activity.photoBitmapTwo);
                    activity.photoOne.startAnimation(activity.prevDisappearAnim);
                }
                if (activity.photoBitmapOne != null && !activity.photoBitmapOne.isRecycled()) {
                    activity.photoTwo.setImageBitmap(activity.photoBitmapOne);
                    activity.photoTwo.startAnimation(activity.nextShowAnim);
                    // Each new photo clears finishing and restarts a 20 second timer. If no newer
                    // photo arrives first, ResetStateTask sets finishing and reports state 1104.
                    activity.finishing = false;
                    if (activity.adTimer != null)
                        activity.adTimer.cancel();
                    activity.adTimer = new Timer();
                    ResetStateTask resetstatetask = new ResetStateTask(this);
                    activity.adTimer.schedule(resetstatetask, 20000L);
                }
                break;
        }
        super.handleMessage(message);
    }
}
