/*
 * Full-screen video player that takes render commands through RenderListener, drives the shared
 * PlayerController on a SurfaceView and reports play states to the ProtocolModel. Playback begins
 * in surfaceCreated: for non-local URLs an ad is requested first and isPlayingAD is set, and
 * startVideo does nothing until isPlayingAD is false and isPrepared is true. prepareAndPlay loads
 * the URL and binds the surface, and a 400 ms timer calls updateProgress to redraw the seek bar
 * and the time labels. Flags such as isPlaying, isPrepared, adShowing, adHidden and exitPressCount
 * are package-visible and shared with the handler and runnable helpers that receive this activity.
 * onStart registers the activity as render listener; onStop unregisters it, stops playback and
 * cancels the timers.
 */
package com.tv.aplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.changhong.dmr.R;
import com.common.utils.AdDownloader;
import com.common.utils.DeviceUtils;
import com.common.utils.GifViewer;
import com.common.utils.Logger;
import com.common.utils.MediaPlayerController;
import com.common.utils.PlayerController;
import com.common.utils.TimeUtils;
import com.common.utils.TimedViewHider;
import com.common.utils.ToastUtils;
import com.common.widgets.LoadingView;
import com.common.widgets.MediaButton;
import com.common.widgets.MediaSeekbar;
import com.zennolia.dmrender.DMRApplication;
import com.tv.aplay.handler.RenderListener;
import com.tv.aplay.protocol.ProtocolModel;
import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.protocol.message.CommandState;
import com.tv.aplay.reply.ReplyDispatcher;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends PlayBaseActivity implements SurfaceHolder.Callback, View.OnClickListener, RenderListener {
	private TextView playDurationView;
	ImageView adViewStart;
	GifViewer adGifViewStart;
	private MediaSeekbar seekBar;
	private static final String TAG = "VideoActivity";
	/**
	 * Set from the intent extras in onCreate and onNewIntent and from onReplaceVideo; only
	 * onCreate may append the "_lan_share" suffix.
	 */
	private String videoUrl = null;
	/**
	 * Cleared here on stop, replace, new intent and surface destruction; pause, resume, seek and
	 * progress updates act only while it is true.
	 */
	boolean isPlaying = false;
	MediaButton pauseAndPlayButton;
	MediaButton stopButton;
	private TextView playProgressView;
	private Timer progressTimer;
	private TimerTask progressTimerTask;
	ProtocolModel protocolModel = null;
	private Handler mainHandler = new Handler();
	/**
	 * Posted 3 seconds after the first back press by handleBackPress; any earlier pending post is
	 * removed before reposting.
	 */
	private Runnable exitResetTask = new ExitResetRunnable(this);
	private final int exitDelayMs = 3000;
	private RelativeLayout controlLayout;
	/**
	 * Back-press counter: handleBackPress shows a tip at 1 and stops playback at 2 or more.
	 */
	int exitPressCount = 0;
	private AudioItem audioInfo;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	ImageView adView;
	GifViewer adGifView;
	private PlayerEventListener playerListener = null;
	PlayerController player;
	float startPosition;
	boolean resumeHandled = false;
	private boolean isShowPhoto = false;
	/**
	 * True from onPause until onResume.
	 */
	private boolean isNewIntentPending = false;
	TimedViewHider controlHelper;
	private final int hideDelayMs = 5000;
	private final int defaultExitCount = 0;
	Handler seekHandler = new SeekEventHandler(this);
	/**
	 * Holds the last progress passed to onSeekTo, stored even when the early return then skips the
	 * seek.
	 */
	int seekPosition = defaultExitCount;
	/**
	 * When true, stopPlayback reports its two stop states; onShowPhoto clears it so that exit
	 * skips them, and stopPlayback and onResume set it back to true.
	 */
	private boolean needSendStopEvent = true;
	View loadingLayout;
	private ReplyDispatcher replyDispatcher;
	TextView adTimeView;
	int adCountdown = defaultExitCount;
	private Timer adTimer = new Timer();
	LinearLayout adContent;
	Handler adHandler = new AdMessageHandler(this);
	boolean isPlayingAD = false;
	/**
	 * Reset to false before each load or replay so startVideo waits for the new preparation.
	 */
	boolean isPrepared = false;
	private Handler eventHandler = new AdEventHandler(this);
	Handler stopHandler = new StopCheckHandler(this);
	int lastKeyCode = defaultExitCount;
	/**
	 * Repeat count of the D-pad key in lastKeyCode, maintained by startSeekTimer.
	 */
	int keyRepeatCount = defaultExitCount;
	Handler seekRunHandler = new DelayedSeekHandler(this);
	private Runnable seekRunnable = new SeekRunnable(this);
	/**
	 * Last formatted position; updateProgress redraws only when the new text differs, so setting
	 * it to empty forces the next redraw.
	 */
	private String lastProgressText;
	/**
	 * adShowing is true while a pause ad has been requested and not yet cleared; while adHidden is
	 * true, updateAdVisibility requests no ad and updateProgress clears all ad views once.
	 */
	boolean adShowing = false;
	boolean adHidden = false;
	Timer seekTimer;
	LoadingView bufferSpeedView;
	private TimerTask adCountdownTask;


	/**
	 * Creates the control-bar hider once with a fade-out animation; the null check makes repeated
	 * calls do nothing.
	 */
	private void initController() {
		if (controlHelper == null) {
			controlHelper = new TimedViewHider();
			controlHelper.addViews(controlLayout);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			controlHelper.setAnimation(animation);
		}
	}

	/**
	 * Looks up all views and sets their start state: both buttons disabled, play/pause tagged
	 * "start" so its first click runs prepareAndPlay, seek bar at 0 of 100 and not focusable, ad
	 * container hidden.
	 */
	private void initViews() {
		surfaceView = (SurfaceView) findViewById(R.id.videoShowView);
		surfaceHolder = surfaceView.getHolder();
		// Routes surface creation, change and destruction to this activity, which is what starts
		// playback.
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		adView = (ImageView) findViewById(R.id.ad_view);
		adGifView = (GifViewer) findViewById(R.id.ad_gifview);
		adViewStart = (ImageView) findViewById(R.id.ad_view_start);
		adGifViewStart = (GifViewer) findViewById(R.id.ad_gifview_start);
		pauseAndPlayButton = (MediaButton) findViewById(R.id.btnPauseAndPlay);
		pauseAndPlayButton.setDisabledIcons(R.drawable.con_pause_nor, R.drawable.con_pause_focus, R.drawable.con_pause_press,
				R.drawable.con_pause_dis_nor, R.drawable.con_pause_dis_focus, R.string.video_control_pause);
		pauseAndPlayButton.setOnClickListener(this);
		pauseAndPlayButton.setEnabled(false);
		pauseAndPlayButton.setTag("start");
		stopButton = (MediaButton) findViewById(R.id.btnStop);
		stopButton.setDisabledIcons(R.drawable.con_stop_nor, R.drawable.con_stop_focus, R.drawable.con_stop_press,
				R.drawable.con_stop_dis_nor, R.drawable.con_stop_dis_focus, R.string.video_control_stop);
		stopButton.setOnClickListener(this);
		stopButton.setEnabled(false);
		playProgressView = (TextView) findViewById(R.id.playProgress);
		playDurationView = (TextView) findViewById(R.id.playDuration);
		seekBar = (MediaSeekbar) findViewById(R.id.videoSeekBar);
		seekBar.setThumb(getResources().getDrawable(R.drawable.con_position));
		seekBar.setFocusable(false);
		seekBar.setMax(100);
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		controlLayout = (RelativeLayout) findViewById(R.id.controlLayout);
		loadingLayout = (View) findViewById(R.id.loading_layout);
		bufferSpeedView = (LoadingView) loadingLayout.findViewById(R.id.loading_anim_view);
		adTimeView = (TextView) findViewById(R.id.ad_time);
		adContent = (LinearLayout) findViewById(R.id.adContent);
		adContent.setFocusable(false);
		adContent.setVisibility(View.INVISIBLE);
	}

	/**
	 * For a non-empty URL, marks the application initialized through DMRApplication; a null or
	 * empty URL does nothing.
	 */
	private void openVideoUrl(String url) {
		if (url != null && url.length() > 0) {
			Properties pro = new Properties();
			pro.setProperty("fileName", url);
			DMRApplication.markInitialized(getApplicationContext());
		}
	}

	/**
	 * Shows or clears the pause ad, never for local URLs. Showing returns early while adShowing or
	 * adHidden is set, so repeated pauses make one request; hiding clears the four ad views only
	 * when adShowing is true, then resets it.
	 */
	private void updateAdVisibility(boolean visible) {
		if (DeviceUtils.isLocalUrl(videoUrl)) {
			return;
		}
		if (visible) {
			if (adHidden || adShowing) {
				return;
			}
			adShowing = true;
			AdDownloader.getInstance().requestAd(10014);
		} else {
			if (!adShowing) {
				return;
			}
			adView.setVisibility(View.INVISIBLE);
			adView.setImageBitmap(null);
			adGifView.setVisibility(View.INVISIBLE);
			adGifView.clear();
			adViewStart.setVisibility(View.INVISIBLE);
			adViewStart.setImageBitmap(null);
			adGifViewStart.setVisibility(View.INVISIBLE);
			adGifViewStart.clear();
			adShowing = false;
		}
	}

	/**
	 * Schedules AdCountdownTask at once and then every second on the shared adTimer; for example
	 * seconds 5 gives adCountdown 6.
	 */
	final void startAdTimer(int seconds) {
		adCountdown = seconds + 1;
		adCountdownTask = new AdCountdownTask(this);
		adTimer.schedule(adCountdownTask, 0, 1000);
	}

	/**
	 * A different key restarts the count at 1 and the same key adds one, so LEFT, LEFT, RIGHT
	 * gives 1, 2, 1. Each press cancels the previous timer and schedules HideTimerTask one second
	 * later, so the task runs only after a one-second gap in presses.
	 */
	private void startSeekTimer(int keyCode) {
		if (keyCode != lastKeyCode) {
			keyRepeatCount = 1;
			lastKeyCode = keyCode;
		} else {
			keyRepeatCount++;
		}

		if (seekTimer != null) {
			seekTimer.cancel();
		}
		seekTimer = new Timer();
		seekTimer.schedule(new HideTimerTask(this), 1000);

	}

	/**
	 * Called by the progress timer; when not playing, duration stays 0 and the else branch shows
	 * zero times and an empty seek bar.
	 */
	final void updateProgress() {
		int position = 0;
		int duration = 0;
		if (isPlaying) {
			position = player.getPosition();
			duration = player.getDuration();
		}
		if (duration > 0) {
			String curStr = TimeUtils.formatTime(position);
			// The timer fires every 400 ms, but the labels and bar change only when the formatted
			// time differs.
			if (!curStr.equals(lastProgressText)) {
				seekBar.setMax(duration);
				lastProgressText = curStr;
				// The max equals the duration, so progress equals the position in the same unit:
				// duration 120000 and position 30000 give 120000 * 0.25 = 30000.
				int progress = (int) (seekBar.getMax() * ((1.0f * position) / duration));
				seekBar.setProgress(progress);
				String oldStr = playProgressView.getText().toString();
				playProgressView.setText(curStr);
				String totalStr = TimeUtils.formatTime(duration);
				playDurationView.setText(totalStr);
				// X that centres the position label under the seek thumb.
				int position1 = seekBar.getCurrentThumbX() - playProgressView.getWidth() / 2;
				// The trailing backslash marks a label pinned against the duration label; the next
				// call finds it in oldStr and keeps the label pinned while the thumb is right of
				// it.
				String newStr = curStr + "\\";
				int maxWidth = (int) playProgressView.getPaint().measureText(newStr);
				if ((position1 + maxWidth >= playDurationView.getX() && playDurationView.getX() > 0)
						|| (oldStr.endsWith("\\") && (seekBar.getCurrentThumbX() > playProgressView.getX()))) {
					playProgressView.setText(newStr);
					playProgressView.setX(playDurationView.getX() - maxWidth);
				} else {
					// Otherwise the label follows the thumb, or goes to x 0 when the centred x
					// falls left of the seek bar.
					if (position1 >= seekBar.getX()) {
						playProgressView.setX(position1);
					} else {
						playProgressView.setX(defaultExitCount);
					}
				}

				// For videos longer than a minute, a position within 10 seconds of the end returns
				// here and skips the ad clearing below: duration 120000 and position 115000 give
				// 125000, which is over the duration.
				if (duration > 60000) {
					if (position > 0) {
						position += 10000;
						if (position > duration) {
							return;
						}
					}
				}

				// Clears all four ad views once and resets the flag so later ticks skip this
				// block.
				if (adHidden) {
					adView.setVisibility(View.INVISIBLE);
					adView.setImageBitmap(null);
					adGifView.setVisibility(View.INVISIBLE);
					adGifView.clear();
					adViewStart.setVisibility(View.INVISIBLE);
					adViewStart.setImageBitmap(null);
					adGifViewStart.setVisibility(View.INVISIBLE);
					adGifViewStart.clear();
					adHidden = false;
				}

			}
		} else {
			// Empty text makes the first tick with a valid duration redraw.
			lastProgressText = "";
			seekBar.setProgress(0);
			seekBar.setSecondaryProgress(0);
			String curStr = TimeUtils.formatTime(0);
			playProgressView.setText(curStr);
			String totalStr = TimeUtils.formatTime(0);
			playDurationView.setText(totalStr);
		}
	}

	/**
	 * Cancels only the current countdown task; purge drops cancelled tasks while adTimer stays
	 * usable for the next startAdTimer.
	 */
	final void cancelAdCountdown() {
		if (adCountdownTask != null) {
			adCountdownTask.cancel();
		}

		adTimer.purge();

	}

	/**
	 * Synchronized so calls from several threads cannot start the player twice at once. Returns
	 * without effect while an ad plays, before preparation, or without a player.
	 */
	final synchronized void startVideo() {
		Log.d(TAG, "startVideo, isPlayingAD=" + isPlayingAD + ", isPrepared=" + isPrepared);
		if (isPlayingAD || !isPrepared) {
			return;
		}
		if (player == null) {
			return;
		}
		// On this firmware check, local content gets the surface stretched over the whole display
		// before starting.
		if (DeviceUtils.isZlm60Firmware() && DeviceUtils.isLocalUrl(videoUrl)) {
			adjustSurfaceSize();
		}
		player.start();
		hideLoading(loadingLayout, bufferSpeedView);
	}

	/**
	 * Width and height are written to the current layout params, but margins are zeroed and the
	 * params re-applied only when they are FrameLayout params.
	 */
	private void adjustSurfaceSize() {
		// Stretch the surface over the whole screen
		if (surfaceView != null) {
			Point point = new Point();
			getWindowManager().getDefaultDisplay().getSize(point);
			int screenWidth = point.x;
			int screenHeight = point.y;
			ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
			lp.width = screenWidth;
			lp.height = screenHeight;

			if (lp instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams fl_lp = (FrameLayout.LayoutParams) lp;
				fl_lp.leftMargin = defaultExitCount;
				fl_lp.topMargin = defaultExitCount;
				surfaceView.setLayoutParams(fl_lp);
				Logger.info(TAG, "SetSurfaceviewParam params_f.width = " + fl_lp.width + " params_f.height = "
						+ fl_lp.height + "params_f.leftMargin = " + fl_lp.leftMargin
						+ " params_f.topMargin = " + fl_lp.topMargin);
			}
		}

	}

	/**
	 * Back, and Left or Right while the controls are hidden, go straight on to onKeyDown for exit
	 * and seek handling. Any other key while playing calls controlHelper.start(), and if the
	 * controls were hidden the key is consumed so it does not also act on a button.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isControlShown = controlLayout.getVisibility() == View.VISIBLE;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				|| (((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT))
						&& !isControlShown)) {

		} else {
			if (isPlaying) {
				if (controlHelper != null) {
					controlHelper.start();
					if (!isControlShown) {
						return true;
					}
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Same rule as for keys: while playing, a touch calls controlHelper.start() and is consumed
	 * when the controls were hidden.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (controlLayout != null) {
			boolean isControlShown = controlLayout.getVisibility() == View.VISIBLE;
			if (isPlaying) {
				if (controlHelper != null) {
					controlHelper.start();
					if (!isControlShown) {
						return true;
					}
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Called from onDestroy; it drops the ad bitmap, background and button icons and nulls the
	 * fields, so later code using them must check for null.
	 */
	private void releaseViews() {
		if (adView != null) {
			adView.setImageBitmap(null);
			adView = null;
		}

		if (controlLayout != null) {
			controlLayout.setBackgroundResource(0);
			controlLayout = null;
		}
		if (pauseAndPlayButton != null) {
			pauseAndPlayButton.clearIcon();
			pauseAndPlayButton = null;
		}

		if (stopButton != null) {
			stopButton.clearIcon();
			stopButton = null;
		}

	}

	/**
	 * Clears the repeat tracking and cancels any pending seek timer; called from onStop.
	 */
	private void resetSeekState() {
		lastKeyCode = defaultExitCount;
		keyRepeatCount = defaultExitCount;
		if (seekTimer != null) {
			seekTimer.cancel();
			seekTimer = null;
		}
	}

	/**
	 * Double-press exit: the first press shows a tip and starts a 3-second reset post, and any
	 * later press while the count is 2 or more stops the video.
	 */
	private void handleBackPress() {
		exitPressCount++;
		if (exitPressCount == 1) { // 第一次点击提示
			ToastUtils.makeToast(this, R.string.exit_tip, 0).show();
			mainHandler.removeCallbacks(exitResetTask);
			mainHandler.postDelayed(exitResetTask, exitDelayMs);// 3秒时间内在点击触发退出操作
		} else if (exitPressCount >= 2) { // 退出播放
			onStopVideo();
		}
	}

	/**
	 * Back hides the visible controls while playing, otherwise counts toward exit; Left or Right
	 * while playing with hidden controls feed startSeekTimer. Handled keys return true, all others
	 * go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPlaying && controlHelper != null && controlLayout.getVisibility() == View.VISIBLE) {
				controlHelper.hideViews();
			} else {
				handleBackPress();
			}
		} else if (isPlaying && controlLayout != null && controlLayout.getVisibility() != View.VISIBLE
				&& (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {

			startSeekTimer(keyCode);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Only while playing: pauses, switches the button to the play icon with tag "play" so the next
	 * click resumes, reports the state and asks for the pause ad.
	 */
	private void pauseVideo() {
		if (isPlaying) {
			player.pause();
			Logger.info(TAG, "pause video : isPlaying : " + player.isPlaying());
			pauseAndPlayButton.setTag("play");
			pauseAndPlayButton.setDisabledIconsWithFocus(R.drawable.con_play_nor, R.drawable.con_play_focus, R.drawable.con_play_press,
					R.drawable.con_play_dis_nor, R.drawable.con_play_dis_foucs, R.string.video_control_play,
					pauseAndPlayButton.isFocused());
			protocolModel.setPlayState(1003);
			updateAdVisibility(true);
		}
	}

	/**
	 * Mirror of pauseVideo: restarts the player, tags the button "pause" and clears the pause ad.
	 */
	private void continuePlayVideo() {
		if (!isPlaying) {
			return;
		}
		Logger.debug(TAG, "continuePlayVideo");
		player.start();
		pauseAndPlayButton.setTag("pause");
		pauseAndPlayButton.setDisabledIconsWithFocus(R.drawable.con_pause_nor, R.drawable.con_pause_focus, R.drawable.con_pause_press,
				R.drawable.con_pause_dis_nor, R.drawable.con_pause_dis_focus, R.string.video_control_pause,
				pauseAndPlayButton.isFocused());
		protocolModel.setPlayState(1002);
		updateAdVisibility(false);
	}

	/**
	 * Called from onStop; stop states are reported only when needSendStopEvent is set, and the
	 * flag is then set to true for the next stop. isPlaying is cleared only when a player exists.
	 */
	private void stopPlayback() {
		hideLoading(loadingLayout, bufferSpeedView);
		if (needSendStopEvent) {
			protocolModel.setPlayState(1006);
			protocolModel.setPlayState(1004);
		}
		needSendStopEvent = true;
		if (player != null) {
			player.stop();
			isPlaying = false;
		}
	}

	/**
	 * Re-inits the player and clears isPrepared so startVideo waits; a failed load only hides the
	 * loading view. The success reply is sent whatever the load result.
	 */
	private void prepareAndPlay() {
		showLoading(loadingLayout, bufferSpeedView);
		player.init(this, playerListener);
		isPrepared = false;
		if (!player.loadVideo(videoUrl)) {
			hideLoading(loadingLayout, bufferSpeedView);
		}
		((MediaPlayerController)player).setDisplay(surfaceHolder);
		openVideoUrl(videoUrl);
		replyDispatcher.dispatchReply(100, CommandState.SUCCESS);
	}

	/**
	 * 更新进度条timer
	 */
	final void startProgressTimer() {
		// Runs ProgressTimerTask at once and then every 400 ms on a new Timer; stopProgressTimer
		// cancels the task and the timer.
		progressTimer = new Timer();
		progressTimerTask = new ProgressTimerTask(this);
		progressTimer.schedule(progressTimerTask, 0, 400);
	}

	/**
	 * The null checks let onStop and onReplaceVideo call it when nothing is scheduled.
	 */
	final void stopProgressTimer() {
		if (progressTimerTask != null) {
			progressTimerTask.cancel();
			progressTimerTask = null;
		}
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
			progressTimer = null;
		}
	}

	/**
	 * Puts the controls back to their idle state: empty bar, play icon with tag "play", button
	 * disabled and both labels at 00:00.
	 */
	private void resetControls() {
		seekBar.setMax(100);
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		pauseAndPlayButton.setTag("play");
		pauseAndPlayButton.setDisabledIconsWithFocus(R.drawable.con_play_nor, R.drawable.con_play_focus, R.drawable.con_play_press,
				R.drawable.con_play_dis_nor, R.drawable.con_play_dis_foucs, R.string.video_control_play,
				pauseAndPlayButton.isFocused());
		pauseAndPlayButton.setEnabled(false);
		playProgressView.setX(defaultExitCount);
		playProgressView.setText("00:00");
		playDurationView.setText("00:00");
		lastProgressText = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "====onCreate====" + getTaskId());
		setContentView(R.layout.video_layout);
		replyDispatcher = DMRApplication.getInstance().getReplyDispatcher();
		protocolModel = DMRApplication.getInstance().getProtocolModel();
		Bundle bundle = this.getIntent().getExtras();
		videoUrl = bundle.getString("VideoUrl");
		startPosition = bundle.getFloat("StartPosition");
		if (DeviceUtils.isZlm60Firmware() && DeviceUtils.isLocalUrl(videoUrl)) {
			this.videoUrl += "_lan_share";
		}
		Logger.debug(TAG, "===videoUrl==" + videoUrl);
		Logger.debug(TAG, "===startTime==" + startPosition);
		initViews();
		initController();
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		AdDownloader.getInstance().setSize(point.x, point.y);
		adGifView.setMaxSize(point.x, point.y);
		adGifViewStart.setMaxSize(point.x, point.y);
		playerListener = new PlayerEventListener(this);
		player = DMRApplication.getInstance().getPlayerController();
		player.init(this, playerListener);
	}

	@Override
	public void onStartVideo() {
		Logger.info(TAG,
				"====onStartVideo==== isStarted = " + ",  isPlayingAD = " + isPlaying + isPlayingAD);
		if (player == null || !isPlaying || isPlayingAD) {
			return;
		}
		Logger.info(TAG, "====onStartVideo==continuePlayVideo==");
		if (controlHelper != null) {
			controlHelper.start();
		}
		continuePlayVideo();
	}

	@Override
	public void onSeekTo(int progress) {
		Logger.debug(TAG, "onSeekTo=====" + progress);
		seekPosition = progress;
		if (player == null || !isPlaying) {
			return;
		}
		if (controlHelper != null) {
			controlHelper.start();
		}

		seekRunHandler.removeCallbacks(seekRunnable);
		seekRunHandler.postDelayed(seekRunnable, 500);
		showBuffering(loadingLayout, bufferSpeedView);
	}

	@Override
	public void onShowAudio(AudioItem audioInfo) {
		Logger.debug(TAG, "onShowAudio===");
		this.audioInfo = audioInfo;
		this.finish();
	}

	@Override
	public void onReplaceVideo(String eventUrl, float startPosition) {
		Logger.debug(TAG, "===onReplaceVideo===");
		showLoading(loadingLayout, bufferSpeedView);
		isPlaying = false;
		controlHelper.showViews();
		resetControls();
		this.videoUrl = eventUrl;
		this.startPosition = startPosition;

		Logger.debug(TAG, "===videoUrl==" + videoUrl);
		Logger.debug(TAG, "===startTime==" + startPosition);
		if (!DeviceUtils.isLocalUrl(videoUrl)) {
			player.init(this, playerListener);
			stopProgressTimer();
			// onPause sets this handler to null, so it is set again before requesting the ad.
			AdDownloader.getInstance().setHandler(eventHandler);
			AdDownloader.getInstance().requestAd(10006);
		}

		player.init(this, playerListener);
		isPrepared = false;
		// isPrepared is false again so startVideo waits for the replay to prepare.
		if (!player.replay(videoUrl)) {
			hideLoading(loadingLayout, bufferSpeedView);
		}
		openVideoUrl(videoUrl);

		replyDispatcher.dispatchReply(100, CommandState.SUCCESS);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.debug(TAG, "===onNewIntent===");
		// After onPause, new intents are ignored until onResume clears this flag, so a backgrounded
		// activity is not reloaded.
		if (isNewIntentPending) {
			return;
		}
		// A non-null intent reloads from its extras through prepareAndPlay, and its extras must be
		// present; a null intent only sends the success reply.
		if (intent != null) {
			showLoading(loadingLayout, bufferSpeedView);
			isPlaying = false;
			if (controlHelper != null) {
				controlHelper.showViews();
			}
			resetControls();
			Bundle bundle = intent.getExtras();
			this.videoUrl = bundle.getString("VideoUrl");
			this.startPosition = bundle.getFloat("StartPosition");

			Logger.debug(TAG, "===videoUrl==" + videoUrl);
			Logger.debug(TAG, "===startTime==" + startPosition);
			prepareAndPlay();
		} else {
			replyDispatcher.dispatchReply(100, CommandState.SUCCESS);
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "===onDestroy===");
		if (audioInfo != null) {
			DMRApplication.getInstance().getMainHandler().acknowledgeAudio(audioInfo);
			audioInfo = null;
		}
		if (isShowPhoto) {
			DMRApplication.getInstance().getMainHandler().startPhotoActivity();
			isShowPhoto = false;
		}

		releaseViews();
		super.onDestroy();
	}

	/**
	 * Set in onPause while playing; onResume resumes playback only when it is true.
	 */
	private boolean resumeWasPlaying = false;

	@Override
	protected void onPause() {
		Logger.debug(TAG, "==activity==onPause===");
		isNewIntentPending = true;
		if (!isFinishing()) {
			if (isPlaying && player != null) {
				resumeWasPlaying = player.getVolume() == 1.0F;
			}
			pauseVideo();
		}
		AdDownloader.getInstance().setHandler(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		Logger.debug(TAG, "==activity==onResume===");

		if (resumeWasPlaying) {
			continuePlayVideo();
		}
		needSendStopEvent = true;
		resumeHandled = false;
		isNewIntentPending = false;
		super.onResume();
		AdDownloader.getInstance().setHandler(eventHandler);
	}

	@Override
	protected void onStop() {
		Logger.debug(TAG, "==activity==onStop===" + isFinishing() + " needSendStopEventToClient:" + needSendStopEvent);

		DMRApplication.getInstance().getMainHandler().setRenderListener(null);
		stopPlayback();
		stopProgressTimer();
		resetSeekState();
		super.onStop();

		if (!isFinishing()) {
			Logger.debug(TAG, "==activity==onStop2===" + isFinishing());
			stopHandler.sendEmptyMessageDelayed(10, 100);
		}
	}

	@Override
	protected void onStart() {
		Logger.debug(TAG, "==activity==onStart===");
		DMRApplication.getInstance().getMainHandler().setRenderListener(this);
		super.onStart();
	}

	@Override
	public void onPauseVideo() {
		Logger.error(TAG, "onPauseVideo========");
		if (player == null || !isPlaying) {
			return;
		}
		Logger.error(TAG, "onPauseVideo=====PauseVideo===");
		if (controlHelper != null) {
			controlHelper.start();
		}
		pauseVideo();
	}

	@Override
	public void onStopVideo() {
		Logger.error(TAG, "onStopVideo========");
		if (controlHelper != null) {
			controlHelper.start();
		}
		needSendStopEvent = true;
		protocolModel.setPlayState(1004);
		finish();
	}
	
	@Override
	public void onShowPhoto() {
		Logger.debug(TAG, "onShowPhoto===");
		needSendStopEvent = false;
		isShowPhoto = true;
		finish();
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.error(TAG, "onLoadingDialogCancel===");
		hideLoading(loadingLayout, bufferSpeedView);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPauseAndPlay:
			String tag = (String) pauseAndPlayButton.getTag();
			if (tag == null) {
				break;
			}

			if (tag.equals("play")) {
				continuePlayVideo();
			} else if (tag.equals("pause")) {
				pauseVideo();
			} else if (tag.equals("start")) {
				prepareAndPlay();
				protocolModel.setPlayState(1002);
				pauseAndPlayButton.setTag("pause");
				pauseAndPlayButton.setDisabledIconsWithFocus(R.drawable.con_pause_nor, R.drawable.con_pause_focus, R.drawable.con_pause_press,
						R.drawable.con_pause_dis_nor, R.drawable.con_pause_dis_focus, R.string.video_control_pause,
						pauseAndPlayButton.isFocused());
			}
			break;
		case R.id.btnStop:
			this.finish();
			break;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logger.info(TAG, "====surfaceChanged====");
		if (isFinishing()) {
			return;
		}
		((MediaPlayerController)player).setDisplay(holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.info(TAG, "====surfaceCreated====");
		((MediaPlayerController)player).setDisplay(surfaceHolder);
		if (!DeviceUtils.isLocalUrl(videoUrl)) {
			AdDownloader.getInstance().setHandler(eventHandler);
			isPlayingAD = true;
			AdDownloader.getInstance().requestAd(10006);
			showLoading(loadingLayout, bufferSpeedView);
		} else {
			isPlayingAD = false;
		}
		if (isFinishing()) {
			return;
		}
		prepareAndPlay();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.info(TAG, "====surfaceDestroyed====");
		isPlaying = false;
	}
}
