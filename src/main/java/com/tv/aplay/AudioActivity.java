package com.tv.aplay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smartv.sdk.picker.Event.ResourceType;
import cn.smartv.sdk.picker.PickerService;

import com.changhong.dmr.R;
import com.common.utils.DeviceUtils;
import com.common.utils.Logger;
import com.common.utils.PhotoUtil;
import com.common.utils.TimedViewHider;
import com.common.utils.ToastUtils;
import com.common.widgets.LoadingView;
import com.common.widgets.MediaButton;
import com.common.widgets.MediaSeekbar;
import com.common.widgets.VisualizerView;
import com.zennolia.dmrender.DMRApplication;
import com.tv.aplay.handler.PlaybackListener;
import com.tv.aplay.protocol.ProtocolModel;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.protocol.message.ImageMessage;
import com.tv.aplay.protocol.message.ProgressMessage;
import com.tv.aplay.protocol.message.TrackInfo;
import com.tv.aplay.protocol.message.VideoItem;
import com.tv.aplay.protocol.message.VisualizerMessage;

import java.util.Properties;

public class AudioActivity extends PlayBaseActivity implements
		PlaybackListener {

	/**
	 * 3000 ms, the window that handleBack waits after the first back press.
	 */
	private final int hideDelay = 3 * 1000;
	
	private TextView positionText;
	private TextView durationText;
	private TextView progressPosText;
	private TextView progressDurText;
	private TextView nameText;
	private TextView artistText;
	private TextView noInfoText;
	private MediaButton playButton;
	private MediaButton stopButton;
	private MediaSeekbar seekBar;
	private RelativeLayout rootLayout;
	private RelativeLayout infoLayout;
	private RelativeLayout controlLayout;
	private ImageView albumImage;
	/**
	 * Last title sent to PickerService, so repeated track messages with the same title do not call
	 * playMedia again.
	 */
	private String currentTitle;
	/**
	 * Last formatted position; progress messages that format to the same second are ignored.
	 */
	private String currentPosition;
	/**
	 * Set by onShowPhoto; onDestroy then starts the photo screen.
	 */
	private boolean isPhoto = false;
	/**
	 * Set by the callbacks that end this screen, so that onPause closes the audio session and
	 * finishes.
	 */
	private boolean finishOnPause = false;
	private VisualizerView visualizer = null;
	private ProtocolModel player = null;
	private boolean hasInfo = false;
	/**
	 * True once a waveform message (3007) arrives and cleared while a progress message is handled.
	 * Progress labels update only if waveform data came since the last progress message, and the
	 * play button shows pause only then.
	 */
	private boolean visualizerActive = false;
	private TimedViewHider autoHideHelper;
	private View loadingLayout;
	private LoadingView bufferView;
	/**
	 * Pending handoff that onDestroy passes to startVideoActivity.
	 */
	private VideoItem videoItem;
	/**
	 * Pending handoff that onDestroy passes to acknowledgeAudio.
	 */
	private AudioItem audioItem;
	
	/**
	 * Turns seconds into "h:mm:ss", or "mm:ss" under an hour. For example, 3725 gives 1 hour,
	 * leaving 125 seconds, which is 2 minutes and 5 seconds, so "1:02:05". A value of 125 gives
	 * "02:05", and zero or a negative value gives "00:00".
	 */
	private String formatTime(int time) {
		int hours = 0;
		int mins = 0;
		int secs = 0;
		String text = "";
		if (time > 0) {
			hours = time / 3600;
			if (hours > 0)
				time %= 3600;
			mins = time / 60;
			secs = time % 60;
		}
		if (hours > 0) {
			text = String.format("%d:%02d:%02d", new Object[] { hours, mins, secs });
		} else {
			text = String.format("%02d:%02d", new Object[] { mins, secs });
		}
		
		if (!text.contains(":")) {
			text = "";
		}
		return text;
	}
	
	private void setInfoVisible(boolean visible) {
		if (visible) {
			infoLayout.setVisibility(View.VISIBLE);
			noInfoText.setVisibility(View.GONE);
		} else {
			infoLayout.setVisibility(View.GONE);
			noInfoText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The tag records which icon set is showing, so icons are reloaded only when the state
	 * changes. Playing shows the pause icon.
	 */
	private void updatePlayButton(boolean playing) {
		if (playing) {
			if (!"pause".equals(playButton.getTag())) {
				playButton.setTag("pause");
				playButton.setDisabledIconsWithFocus(
						R.drawable.con_pause_nor,
						R.drawable.con_pause_focus,
						R.drawable.con_pause_press,
						R.drawable.con_pause_dis_nor,
						-1,
						R.string.video_control_pause,
						true);
			}
		} else {
			if (!"play".equals(playButton.getTag())) {
				playButton.setTag("play");
				playButton.setDisabledIconsWithFocus(
						R.drawable.con_play_nor,
						R.drawable.con_play_focus,
						R.drawable.con_play_press,
						R.drawable.con_play_dis_nor, 
						-1,
						R.string.video_control_play,
						true);
			}
		}
	}

	/**
	 * Only controlLayout is auto-hidden, and it fades out; the null check keeps one helper for the
	 * activity's lifetime.
	 */
	private void initAutoHide() {
		if (autoHideHelper == null) {
			autoHideHelper = new TimedViewHider();
			autoHideHelper.addViews(controlLayout);
			
			Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
			autoHideHelper.setAnimation(anim);
		}
	}
	
	/**
	 * Called from onDestroy; it recycles the root background, clears images and icons, and nulls
	 * the view fields.
	 */
	private void releaseViews() {
		if (rootLayout != null) {
        	PhotoUtil.recycleBackground(rootLayout);
        	rootLayout.setBackgroundDrawable(null);
        	rootLayout = null;
        }
        
        if (albumImage != null) {
        	albumImage.setImageResource(0);
        	albumImage.setImageBitmap(null);
        	albumImage = null;
        }
        
        if (controlLayout != null) {
        	controlLayout.setBackgroundResource(0);
        	controlLayout = null;
        }
        
        releaseVisualizer();
        
        if (playButton != null) {
        	playButton.clearIcon();
        	playButton = null;
        }
        
        if (stopButton != null) {
        	stopButton.clearIcon();
        	stopButton = null;
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);
		rootLayout = (RelativeLayout) findViewById(R.id.layout_audio);
		rootLayout.setBackgroundDrawable(PhotoUtil.loadResourceDrawable(getApplicationContext(), R.drawable.setting_bg));
		
		loadingLayout = findViewById(R.id.loading_layout);
		bufferView = (LoadingView) loadingLayout.findViewById(R.id.loading_anim_view);
		// Stays visible until the first track-info or progress message calls hideLoading.
		showLoading(loadingLayout, bufferView);
		
		albumImage = (ImageView) findViewById(R.id.audio_album_image);
		nameText = (TextView) findViewById(R.id.audio_name);
		artistText = (TextView) findViewById(R.id.audio_artist);
		positionText = (TextView) findViewById(R.id.audio_position);
		durationText = (TextView) findViewById(R.id.audio_duration);
		progressPosText = (TextView) findViewById(R.id.audio_progress_position);
		progressDurText = (TextView) findViewById(R.id.audio_progress_duration);
		infoLayout = (RelativeLayout) findViewById(R.id.audio_info);
		noInfoText = (TextView) findViewById(R.id.audio_no_info);
		visualizer = (VisualizerView) findViewById(R.id.audio_visualer);
		
        player = DMRApplication.getInstance().getProtocolModel();

        seekBar = (MediaSeekbar) findViewById(R.id.audio_progressBar);
        seekBar.setThumb(getResources().getDrawable(R.drawable.con_position));
        playButton = (MediaButton) findViewById(R.id.btnPauseAndPlayAudio);
        playButton.setDisabledIcons(
				R.drawable.con_pause_nor, 
				R.drawable.con_pause_focus, 
				R.drawable.con_pause_press,
				R.drawable.con_pause_dis_nor, 
				-1, 
				R.string.video_control_pause);
        // Both buttons start disabled; nothing in this class enables them.
        playButton.setEnabled(false);
        playButton.setTag("play");
        stopButton = (MediaButton) findViewById(R.id.btnStopAudio);
        stopButton.setDisabledIcons(
				R.drawable.con_stop_nor, 
				R.drawable.con_stop_focus, 
				R.drawable.con_stop_press,
				R.drawable.con_stop_dis_nor, 
				-1, 
				R.string.video_control_stop);
        stopButton.setEnabled(false);
        
        controlLayout = (RelativeLayout) findViewById(R.id.controlLayoutAudio);
        initAutoHide();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The intent extra decides whether the info panel or the no-info text shows first; a track
		// message later forces the panel on.
		hasInfo = getIntent().getBooleanExtra("hasInfo", false);
		setInfoVisible(hasInfo);
        // Registered in both onStart and onResume, because onPause sets the listener to null.
        DMRApplication.getInstance().getMainHandler().setPlaybackListener(this);
        
        if (autoHideHelper != null) {
        	autoHideHelper.start();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DMRApplication.getInstance().getMainHandler().setPlaybackListener(this);
	}
	
	@Override
	protected void onPause() {
		Logger.debug("AudioActivity", "onPause");
		super.onPause();
		DMRApplication.getInstance().getMainHandler().setPlaybackListener(null);
        // Reached after a callback requested this screen to end; the session is closed with an
        // empty path and the flag is reset before finishing.
        if(finishOnPause){
        	player.closeAudioSession("");
        	finishOnPause = false;
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		Logger.debug("AudioActivity", "onStop");
		// Any stop, including going to the background, closes the audio session and finishes this
		// activity.
		if (player != null) {
			player.closeAudioSession("");
		}
		finish();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Logger.debug("AudioActivity", "onDestroy enter");
		
		// Handoffs run here, after finish, and each pending kind is checked on its own.
		if (isPhoto) {
			DMRApplication.getInstance().getMainHandler().startPhotoActivity();
			isPhoto = false;
		}
		
		if (videoItem != null) {
			DMRApplication.getInstance().getMainHandler().startVideoActivity(videoItem);
			videoItem = null;
		}
		
		if (audioItem != null) {
			DMRApplication.getInstance().getMainHandler().acknowledgeAudio(audioItem);
			audioItem = null;
		}
		
		releaseViews();
	    super.onDestroy();
		Logger.debug("AudioActivity", "onDestroy exit");
	}

	@Override
	public void onPlayerMessage(AirPlayRequest request) {
		// 3004: track information
		if (3004 == request.getType()) {
			hideLoading(loadingLayout, bufferView);
			
			TrackInfo info = (TrackInfo) request;
			setInfoVisible(true);
			hasInfo = true;
			String title = info.getTitle();
			
			// A new, non-empty title is announced to PickerService once per distinct title.
			if (title != null && !title.equals(currentTitle) && title.length() > 0) {
				currentTitle = title;
				Properties props = new Properties();
		        props.setProperty("fileName", title);
		        DMRApplication.markInitialized(getApplicationContext());
		        PickerService.getInstance().playMedia(title, ResourceType.AUDIO);
			}
			
			// The text fields are reset only when the shown name differs from the incoming title,
			// so repeated messages for the same track keep the current progress.
			if (title != null && !nameText.getText().equals(title)) {
				if (title != null && !title.isEmpty()) {
					DeviceUtils.setTruncatedText(info.getTitle(), nameText);
				} else {
					nameText.setText(R.string.audio_title);
				}

				String artist = info.getArtist();
				if (artist != null && !artist.isEmpty()) {
					DeviceUtils.setTruncatedText(info.getArtist(), artistText);
				} else {
					artistText.setText(R.string.audio_artist);
				}

				Logger.debug("AudioActivity", "trackInformation: " + title + "#" + artist);
				nameText.postInvalidate();
				artistText.postInvalidate();

				positionText.setText(R.string.audio_position);
				// A backslash separates the elapsed time from the duration in the duration label.
				durationText.setText("\\" + getResources().getString(R.string.audio_position));
				// The seek bar is set to 0 of 0 until the next progress message gives a real
				// duration.
				seekBar.setProgress(0);
				seekBar.setMax(0);
				seekBar.setSecondaryProgress(0);
				progressPosText.setText(R.string.audio_position);
				progressPosText.setX(0.0f);
				progressDurText.setText(R.string.audio_position);
			}
			
			if (autoHideHelper != null) {
				autoHideHelper.start();
			}
		// 3006: playback progress
		} else if (3006 == request.getType()) {
			hideLoading(loadingLayout, bufferView);
			ProgressMessage message = (ProgressMessage) request;

			// Progress text is refreshed only while waveform data is arriving.
			if (visualizerActive) {
				String curTime = formatTime((int) message.getPosition());
				String totalTime = "";
				if (message.getDuration() > 0) {
					totalTime = formatTime((int) message.getDuration());
				}

				if (!curTime.equals(currentPosition)) {
					currentPosition = curTime;

					// When the duration is unknown or invalid, only the elapsed time is shown, the
					// bar sits at 0 of 100, and the early return skips the hasInfo block below.
					if (message.getDuration() <= 0 || !message.isDurationValid()) {
						progressPosText.setText("");
						durationText.setText("");
						if (visualizerActive) {
							progressDurText.setText(curTime);
							positionText.setText(curTime);
						}

						updatePlayButton(visualizerActive);
						seekBar.setMax(100);
						seekBar.setProgress(0);
						visualizerActive = false;
						return;
					} else {
						positionText.setText(curTime);
						durationText.setText("\\" + totalTime);
						String lastPrgsText = progressPosText.getText().toString();
						progressPosText.setText(curTime);
						progressDurText.setText(totalTime);
						seekBar.setMax((int) message.getDuration());
						seekBar.setProgress((int) message.getPosition());

						// The elapsed label is centred over the thumb. It docks just left of the
						// duration label, with a trailing backslash, when it would reach that
						// label, or when it was already docked and the thumb has moved past it.
						// For example, with the thumb at 300, label width 60, text width 50 and
						// the duration label at 310, xPos is 270. Since 270 + 50 >= 310, the label
						// is placed at 260.
						int xPos = 0;
						int textWidth = 0;
						xPos = seekBar.getCurrentThumbX() - progressPosText.getWidth() / 2;
						String tmpStr = curTime + "\\";
						textWidth = (int) progressPosText.getPaint().measureText(tmpStr);
						if ((xPos + textWidth >= progressDurText.getX() && progressDurText.getX() > 0)
								|| (lastPrgsText.endsWith("\\") && (seekBar.getCurrentThumbX() > progressPosText
												.getX()))) {
							progressPosText.setText(tmpStr);
							progressPosText.setX(progressDurText.getX()
									- textWidth);
						} else if (xPos >= seekBar.getX()) {
							progressPosText.setX(xPos);
						} else {
							progressPosText.setX(0.0f);
						}
					}
				}
			}

			// The play button reflects whether a waveform came since the last progress message.
			// The flag is then cleared, so the next progress message shows the play icon unless
			// another waveform arrives.
			if (hasInfo) {
				updatePlayButton(visualizerActive);
				visualizerActive = false;
			}
		// 3005: album image
		} else if (3005 == request.getType()) {
			Logger.debug("AudioActivity", "image received");
			ImageMessage message = (ImageMessage) request;
			if (message.getBitmap() != null) {
				albumImage.setImageBitmap(message.getBitmap());
			} else {
				// A message without a bitmap falls back to the default album art.
				albumImage.setImageResource(R.drawable.default_album);
			}
			albumImage.postInvalidate();
		// 3007: waveform data
		} else if (3007 == request.getType()) {
			// The flag is set even after the visualizer has been released, so progress handling
			// still works.
			visualizerActive = true;
			if (visualizer != null) {
				VisualizerMessage message = (VisualizerMessage) request;
				visualizer.updateWaveform(message.getWaveform());
				visualizer.postInvalidate();
			}
		}
	}

	@Override
	public void onPauseAudio() {
		Logger.debug("AudioActivity", "onPauseAudio()");
	}

	@Override
	public void onShowAudio(AudioItem item) {
		Logger.debug("AudioActivity", "onShowAudio===");
		// The session is not closed here; onPause closes it with an empty path, and onDestroy
		// acknowledges the item.
		audioItem = item;
		finishOnPause = true;
		finish();
	}

	@Override
	public void onShowPhoto(String path) {
		Logger.debug("AudioActivity", "onShowPhoto===");
		// The session is closed with the photo path before this screen finishes.
		player.closeAudioSession(path);
		isPhoto = true;
		finishOnPause = true;
		finish();
	}

	@Override
	public void onShowVideo(VideoItem item) {
		Logger.debug("AudioActivity", "onShowVideo===");
		// The session is closed with the video URL before this screen finishes.
		player.closeAudioSession(item.getUrl());
		videoItem = item;
		finishOnPause = true;
		finish();
	}

	@Override
	public void onStopAudio() {
		Logger.debug("AudioActivity", "onStopAudio()");
        finishOnPause = true;
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any key except back restarts the hide timer. If the controls were hidden, the event is
		// consumed and views never see it. Back passes through to onKeyUp.
		boolean show = controlLayout.getVisibility() == View.VISIBLE;
		
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK && autoHideHelper != null) {
			autoHideHelper.start();
			
			if (!show) {
				return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches follow the same rule: they restart the timer and are consumed while the controls
		// are hidden.
		if (controlLayout != null) {
			boolean show = controlLayout.getVisibility() == View.VISIBLE;
			if (autoHideHelper != null) {
				autoHideHelper.start();
				if (!show) {
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
    /**
     * Counts back presses toward exit; handleBack only increments it.
     */
    int exitPressCount =0;
    private Handler handler = new Handler();
    private Runnable exitResetTask =new ResetAudioPositionTask(this);
    
    /**
     * The first press shows the exit tip and reschedules exitResetTask hideDelay ms later. The
     * second and any later press stop audio through onStopAudio.
     */
    private void handleBack() {
		Logger.debug("AudioActivity", "handleExit:" + exitPressCount);
		exitPressCount++;
		if (exitPressCount == 1) {
			ToastUtils.makeToast(this, R.string.exit_tip,
					Toast.LENGTH_SHORT).show();
			handler.removeCallbacks(exitResetTask);
			handler.postDelayed(exitResetTask, hideDelay);
		} else if (exitPressCount >= 2) {
			onStopAudio();
		}
	}
	
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
        // Back first hides visible controls; only when they are hidden does it count toward
        // exiting.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	if (autoHideHelper != null && controlLayout.getVisibility() == View.VISIBLE) {
        		autoHideHelper.hideViews();
        	} else {
        		this.handleBack();
        	}
        } else {
        	result = super.onKeyUp(keyCode, event);
        }
        return result;
	}
    
    private void releaseVisualizer() {
    	if (visualizer != null) {
    		visualizer.release();
    		visualizer = null;
    	}
    }
}
