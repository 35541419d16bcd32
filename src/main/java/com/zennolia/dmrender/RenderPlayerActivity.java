/*
 * Full-screen player that renders pushed media as video (renderType 1), audio (2) or photo (3),
 * showing the matching ViewFlipper child and binding that mode's views. Commands arrive through
 * handleMessage: 1010 loads an item, 1102 plays, 1103 pauses, 1104 stops, 1105 seeks, 1202 and
 * 1203 set volume and mute, and 1020 exits. Each change is sent out through notifyRenderState. The
 * activity also registers itself with RenderService.dlnaRenderer as the PlaybackStateSource, whose
 * getters derive state from the player and the flags stopRequested, playerStopped, finishing and
 * adPaused. Video starts once its surface exists, audio as soon as its views are bound, and photos
 * load on a worker thread.
 */
package com.zennolia.dmrender;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.smartv.sdk.picker.Event;
import cn.smartv.sdk.picker.PickerService;

import com.changhong.dmr.R;
import com.common.utils.AdDownloader;
import com.common.utils.BitmapCache;
import com.common.widgets.LoadingView;
import com.common.utils.DeviceUtils;
import com.common.utils.GifViewer;
import com.common.utils.Logger;
import com.common.utils.PhotoUtil;
import com.common.utils.PlayerState;
import com.common.utils.TimeUtils;
import com.common.utils.TimedViewHider;
import com.common.utils.ToastUtils;
import com.common.widgets.MediaButton;
import com.common.widgets.MediaSeekbar;
import com.common.widgets.VisualizerView;
import com.zennolia.service.RenderBinder;
import com.zennolia.service.RenderService;

import org.syvorix.metadata.AlbumArt;
import org.syvorix.metadata.MediaItem;
import org.syvorix.metadata.MediaResource;
import org.syvorix.metadata.PlaybackStateSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RenderPlayerActivity extends BaseActivity implements DialogInterface.OnCancelListener, SurfaceHolder.Callback, View.OnClickListener, PlaybackStateSource {

	/**
	 * Auto-hides controlLayout. Each init*Views method sets it to null so that initControls builds
	 * a fresh hider bound to that mode's own control layout.
	 */
	TimedViewHider controlHider;
	private RelativeLayout controlLayout;
	MediaButton playPauseButton;
	MediaButton stopButton;
	ImageView adView;
	ImageView adViewStart;
	GifViewer adGifView;
	GifViewer adGifViewStart;
	private SurfaceView videoSurface;
	private MediaSeekbar progressSeekBar;
	private TextView positionText;
	TextView durationText;

	ImageView albumImage;
	private TextView audioNameText;
	private TextView audioArtistText;
	private TextView audioDurationShowText;
	private TextView positionShowText;
	VisualizerView visualizerView;
	Visualizer visualizer;

	private FrameLayout audioLayout;
	ImageView photoOne;
	ImageView photoTwo;
	Animation nextShowAnim;
	Animation prevDisappearAnim;
	Bitmap photoBitmapOne;
	Bitmap photoBitmapTwo;

	private int screenWidth;
	private int screenHeight;

	private RelativeLayout photoLayout;
	/**
	 * Written by every selectResourceUrl call, so it holds the item whose URL was resolved last.
	 */
	MediaItem currentItem;
	TextView adTimeText;
	LinearLayout adContent;
	Timer adTimer;
	Timer progressTimer;

	private TimerTask positionTask;
	Timer exitTimer;
	int switchCount = 0;
	/**
	 * Together with playerStopped, this decides what getPlaybackState reports once a stop is under
	 * way: IDLE while the player is being released, and STOPPED after that.
	 */
	private Boolean stopRequested = false;
	private Boolean playerStopped = false;
	/**
	 * Holds a 1105 seek message that arrived while the player was not in a seekable state. It is
	 * cleared on every new seek message and on every new item.
	 */
	Message pendingMessage = null;
	/**
	 * Set when a 1010 arrives in photo mode while the player is started or paused. The next 1102
	 * is then swallowed once, instead of restarting playback.
	 */
	private Boolean skipResume = false;

	MediaItem item;
	private String filePath;
	int renderType;
	MediaPlayerWrapper player;
	RenderBinder remoteRenderer;
	/**
	 * Gates the control hider restarts, the left/right seek keys, and the pause and resume
	 * handling in onPause and onResume. It is cleared whenever the player is released or the
	 * surface goes away.
	 */
	Boolean mediaActive;
	Boolean adPending;
	/**
	 * In photo mode this makes getPlaybackState report END. In stop handling it also ensures that
	 * only one delayed finish task is scheduled.
	 */
	Boolean finishing;
	boolean keepPhotoOne;
	/**
	 * Photo mode's paused flag. A 1103 sets it and cancels adTimer; a 1102 clears it and schedules
	 * a new 20-second adTimer.
	 */
	private Boolean adPaused;
	/**
	 * The first back press shows a tip and posts exitRunnable after exitDelayMs. A press that
	 * brings the count to 2 or more stops playback and finishes the activity.
	 */
	int backPressCount;
	SurfaceHolder surfaceHolder;
	private ServiceConnection serviceConnection;
	DisplayMetrics displayMetrics;
	private String videoUrl;

	/**
	 * The last duration applied by setDurationUi or parseDurationUi. updateProgressUi compares
	 * positions against it to detect the final ten seconds of a video.
	 */
	private int durationMs;
	/**
	 * True when the duration formats as "00:00". In video mode the position label is then pinned
	 * at 00:00 instead of following the thumb.
	 */
	private boolean durationZero;
	/**
	 * The last formatted position. updateProgressUi skips its layout work while the text has not
	 * changed.
	 */
	private String lastPositionText;
	private Object stateLock;
	private Handler exitHandler;
	private Runnable exitRunnable;
	/**
	 * lastKeyCode and keyRepeatCount count consecutive presses of the same seek key;
	 * cancelSeekTimer resets both to 0.
	 */
	int lastKeyCode;
	Handler seekHandler;
	int keyRepeatCount;
	private Timer positionTimer;
	/**
	 * Set by startPositionTask to period plus one. For example, a period of 5 stores 6.
	 */
	int scheduledPosition;
	private final int timeoutMs;
	private final int messageCodeB;
	private final int messageCodeA;
	/**
	 * The window after a first back press within which a second press exits.
	 */
	final private int exitDelayMs = 3000;
	/**
	 * Ensures that at most one pause ad is requested per pause. When the state leaves PAUSED, the
	 * ad views are hidden and the flag is cleared.
	 */
	boolean adRequested = false;
	boolean mediaReady;
	/**
	 * While this is true, startVideo does nothing. initVideoViews sets it when a non-local URL
	 * triggers an ad request.
	 */
	boolean playingAd = false;
	/**
	 * True while a video position lies in the final ten seconds. Leaving that window hides all
	 * four ad views.
	 */
	boolean adPlaying = false;
	/**
	 * Reset to false by startPlayback. startVideo only starts the player once this is true.
	 */
	boolean isPrepared;
	/**
	 * The player state captured in onPause. onResume restarts video only if it was not already
	 * paused before the activity paused.
	 */
	private PlayerState lastPlayerState;
	Handler playerHandler;
	Handler adHandler;

	/**
	 * All playback and ad flags start false and the counters start at 0. The handlers, runnables
	 * and the shared positionTimer are created once here and live for the whole activity.
	 */
	public RenderPlayerActivity() {
		backPressCount = 0;
		exitHandler = new Handler();
		exitRunnable = new ResetPositionRunnable(this);
		serviceConnection = new PlayerServiceConnection(this);
		videoUrl = null;
		mediaActive = false;
		adPending = false;
		finishing = false;
		adPaused = false;
		stateLock = new Object();
		mediaReady = false;
		playerHandler = new PlayerEventHandler(this);
		displayMetrics = new DisplayMetrics();
		lastPositionText = "";
		durationMs = 0;
		durationZero = false;
		surfaceHolder = null;
		lastKeyCode = 0;
		keyRepeatCount = 0;
		adRequested = false;
		adPlaying = false;
		messageCodeA = 11;
		messageCodeB = 12;
		timeoutMs = 5000;
		scheduledPosition = 0;
		positionTimer = new Timer();
		playingAd = false;
		isPrepared = false;
		adHandler = new PlayerAdHandler(this);
		seekHandler = new SeekMessageHandler(this);
	}

	/**
	 * Returns a new bitmap with the EXIF orientation of the image at path applied. It returns null
	 * when path is null, the stream cannot be opened, the orientation tag is absent, or any
	 * exception or OutOfMemoryError occurs, so callers must fall back to the unrotated bitmap.
	 */
	Bitmap rotateBitmap(String path, Bitmap bitmap) {

		if (null == path) {
			return null;
		}

		InputStream mInputStream = null;
		try {
			mInputStream = PhotoUtil.openInputStream(path);
			if (null == mInputStream) {
				return null;
			}

			ExifIFD0Directory exif = ImageMetadataReader.readMetadata(
					new BufferedInputStream(mInputStream), true).getDirectory(
					ExifIFD0Directory.class);

			// 274 is the EXIF orientation tag
			if (exif.containsTag(274)) {
				int degree = exif.getInt(274);
				Matrix m = new Matrix();
				// The values 2, 4, 5 and 7 combine a rotation with a horizontal mirror; 3, 6 and 8
				// only rotate. The values 0 and 1, and anything outside 0 to 8, keep the identity
				// matrix, yet the bitmap is still copied below.
				switch (degree) {
				case 0:
				case 1:
					break;
				case 2:
					m.postScale(-1, 1); // 左右翻轉
					break;
				case 3:
					m.postRotate(180);// 旋转180度
					break;
				case 4:
					m.postRotate(180);
					m.postScale(-1, 1); // 左右翻轉
					break;
				case 5:
					m.postRotate(90);
					m.postScale(-1, 1); // 左右翻轉
					break;
				case 6:
					m.postRotate(90);// 旋转90度
					break;
				case 7:
					m.postRotate(270);
					m.postScale(-1, 1); // 左右翻轉
					break;
				case 8:
					m.postRotate(270);// 旋转270度
					break;
				}
				Logger.debug("RenderPlayerActivity", "degree = " + degree);

				bitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), m, false);
				return bitmap;
			}

		} catch (Exception e) {
			Logger.error("RenderPlayerActivity",
					"BitmapRotation exception  " + e.getMessage());
		} catch (OutOfMemoryError e) {
			Logger.error("RenderPlayerActivity",
					"BitmapRotation OutOfMemoryError  " + e.getMessage());
		} finally {
			// Closing the underlying stream here also covers the BufferedInputStream wrapper built
			// around it.
			if (null != mInputStream) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * With a null item this returns the "file" string from the intent. startPlayback uses it only
	 * to report the URL to PickerService; the actual player URL comes from selectResourceUrl.
	 */
	String getItemUrl(MediaItem item) {
		if (null == item) {
			return filePath;
		}
		return item.getResources().get(0).getUri();
	}

	/**
	 * Resolves the URL to play. A type of 0 or more is used as a resource index. A negative type
	 * picks a resource automatically. When the item is null or has too few resources, the intent's
	 * filePath is returned. As a side effect it always records item in currentItem.
	 */
	private String selectResourceUrl(MediaItem item, int type) {
		currentItem = item;
		String filePath = this.filePath;

		// 视频选择分辨率
		if (null != item && item.getResources() != null
				&& item.getResources().size() > type) {

			// Automatic choice only scores the list when the first resource is larger than
			// 1280x720 in both dimensions. Otherwise index 0 is used, and index 0 is also kept
			// when every resource is 640x500 or smaller.
			if (type < 0) {
				int closestIndex = 0;
				List<MediaResource> reslist = item.getResources();
				if (item.getResources().get(0).getWidth() > 1280
						&& item.getResources().get(0).getHeight() > 720) {
					// 在720p和1080p中选择一个小一点的分辨率,如果都比640*480大
					int diff = -1;
					// Resources no larger than 640x500 are skipped. The rest are scored by
					// distance from 1280x720, e.g. 1920x1080 scores 640+360=1000 and 1280x720
					// scores 0. A diff of -1 means "nothing chosen yet".
					for (int i = 0; i < reslist.size(); i++) {
						int width = reslist.get(i).getWidth();
						int height = reslist.get(i).getHeight();
						if (!(width <= 640 && height <= 500)) {
							int widthDiff = Math.abs(width - 1280)
									+ Math.abs(height - 720);

							if (diff < 0 || diff > widthDiff) {
								diff = widthDiff;
								closestIndex = i;
							}
						}
					}
					// The renderer is told the chosen resolution only when the choice differs from
					// the first resource.
					if (closestIndex != 0)
						RenderService.dlnaRenderer.setResolution(reslist
								.get(closestIndex).getWidth(),
								reslist.get(closestIndex).getHeight());
				}
				type = closestIndex;
			}

			filePath = item.getResources().get(type).getUri();
			String TAG = "RenderPlayerActivity";
			Logger.debug(TAG, "==============>URL:" + filePath + " INDEX:"
					+ type + " chi.getResList() SIZE:"
					+ item.getResources().size());
			// A null URI, or the literal "togic", falls back to the intent's filePath.
			if (filePath == null || filePath.equals("togic")) {
				filePath = this.filePath;
			}
		}

		return filePath;
	}

	/**
	 * Applies a remote seek position to the player in video and audio modes. Video also shows the
	 * loading text over the picture, with no background, while it buffers.
	 */
	void onRenderProgress(int position) {
		if (this.renderType == 2 || this.renderType == 1) {
			if (player != null) {
				player.seekTo(position);
			}
			if (this.renderType == 1) {
				showLoadingView(R.string.loading_info, true);
			}
		}
	}

	/**
	 * The first argument is treated as the current position: it is formatted into positionText and
	 * applied as the seekbar's progress. The position label is positioned relative to the seekbar
	 * thumb.
	 */
	void updateProgressUi(int duration, int position) {
		String text = TimeUtils.formatTime(duration);
		if (2 == this.renderType) {
			positionShowText.setText(text);
		}

		// Values beyond the seekbar maximum are ignored. A maximum of 0, meaning no duration has
		// been set yet, lets every value through.
		if (progressSeekBar.getMax() <= 0 || duration <= progressSeekBar.getMax()) {

			if (1 == this.renderType && durationZero) {
				String textTemp = "00:00";
				positionText.setText(textTemp);
				positionText.setX(0);
			} else {
				if (!text.equals(lastPositionText)) {
					lastPositionText = text;
					String oldText = positionText.getText().toString();
					positionText.setText(text);
					// progress works out to max × (value / max), which is roughly the value
					// itself. For example, a max of 200000 and a value of 50000 give 0.25 and then
					// 50000.
					float percentage = 1.0F * duration
							/ progressSeekBar.getMax();
					int progress = (int) (progressSeekBar.getMax() * percentage);
					progressSeekBar.setProgress(progress);
					progressSeekBar.postInvalidate();
					// The label is centred under the thumb. If the label plus a trailing backslash
					// would reach durationText, or it was already pinned there and the thumb is
					// still to its right, it is pinned flush against durationText so it reads
					// "01:23\" just before the duration. A position left of the seekbar clamps the
					// label to x = 0.
					int _dPosition = progressSeekBar.getCurrentThumbX()
							- positionText.getWidth() / 2;
					String _tempText = text + "\\";
					int _positionTextLength = (int) positionText.getPaint()
							.measureText(_tempText);
					if (_dPosition + _positionTextLength >= durationText.getX()
							|| (oldText.endsWith("\\") && progressSeekBar
									.getCurrentThumbX() > positionText.getX())) {
						positionText.setText(_tempText);
						_dPosition = (int) (durationText.getX() - _positionTextLength);
						positionText.setX(_dPosition);
					} else if (_dPosition >= progressSeekBar.getX()) {
						positionText.setX(_dPosition);
					} else {
						positionText.setX(0);
					}

					// This is the final-ten-seconds window for videos longer than a minute. For
					// example, with durationMs of 120000, position 111000 gives 121000 > 120000,
					// which sets adPlaying.
					if (1 == renderType && durationMs > 1000 * 60
							&& duration > 0 && duration + 1000 * 10 > durationMs) {
						if (!adPlaying) {
							adPlaying = true;
						}
					} else if (adPlaying) {
						adView.setVisibility(View.INVISIBLE);
						adView.setImageBitmap(null);
						adGifView.clear();
						adGifView.setVisibility(View.INVISIBLE);
						adViewStart.setVisibility(View.INVISIBLE);
						adViewStart.setImageBitmap(null);
						adGifViewStart.clear();
						adGifViewStart.setVisibility(View.INVISIBLE);
						adPlaying = false;
					}
				}
			}
		}
	}

	/**
	 * Clears any ad images first. The null checks are needed because the ad views are only looked
	 * up in video mode. Video and photo modes release the visualizer because only audio uses it.
	 */
	private void initMediaRender(int renderType, MediaItem item) {
		Logger.logDebug("======================>initMediaRender");
		if (null != adView) {
			adView.setVisibility(View.INVISIBLE);
			adView.setImageBitmap(null);
		}

		if (null != adGifView) {
			adGifView.clear();
			adGifView.setVisibility(View.INVISIBLE);
		}
		if (null != adViewStart) {
			adViewStart.setVisibility(View.INVISIBLE);
			adViewStart.setImageBitmap(null);
		}

		if (null != adGifViewStart) {
			adGifViewStart.clear();
			adGifViewStart.setVisibility(View.INVISIBLE);
		}

		switch (renderType) {
		case 1:
			releaseVisualizer();
			initVideoViews(item);
			break;
		case 2:
			initAudioViews(item);
			break;
		case 3:
			releaseVisualizer();
			initPhotoViews(item);
			break;
		}
	}

	/**
	 * Loads the photo at the given path on a worker thread.
	 */
	private synchronized void startLoadThread(String path) {
		new CoverLoaderThread(this, path).start();
	}

	/**
	 * The "play" tag is the button-state marker read by onClick and by message 1102. Setting it
	 * here means the next play command starts the player.
	 */
	private void resetProgressUi(boolean withDuration) {
		progressSeekBar.setProgress(0);
		progressSeekBar.setSecondaryProgress(0);
		playPauseButton.setTag("play");
		positionText.setText("00:00");
		if (withDuration) {
			durationText.setText("00:00");
		}
		lastPositionText = "";
		positionText.setX(0);
	}

	/**
	 * Forwards state to the bound remote renderer, with the player's duration only for 1102 and 0
	 * for every other state. It then manages the pause ad: a paused video requests one ad for
	 * remote URLs, and any other state hides the ad views that a pause request brought up.
	 */
	void notifyRenderState(int state) {
		if (remoteRenderer != null) {
			int duration = 0;
			if (state == 1102) {
				duration = getDuration();
			}

			remoteRenderer.startWorker(state, duration);

		}

		if (player != null && player.getState() == PlayerState.PAUSED
				&& this.renderType == 1) {
			if (!adRequested && !adPlaying) {
				adRequested = true;
				if (!DeviceUtils.isLocalUrl(filePath)) {
					AdDownloader.getInstance().requestAd(10014);
				}
			}
		} else {
			if (adRequested) {

				adView.setVisibility(View.INVISIBLE);
				adView.setImageBitmap(null);
				adGifView.clear();
				adGifView.setVisibility(View.INVISIBLE);
				adViewStart.setVisibility(View.INVISIBLE);
				adViewStart.setImageBitmap(null);
				adGifViewStart.clear();
				adGifViewStart.setVisibility(View.INVISIBLE);
				adRequested = false;
			}
		}
	}

	/**
	 * Releases the old mode first; this must happen before renderType changes, because
	 * releaseMediaRender switches on it. The flipper's children are ordered 1, 2, 3 in a cycle.
	 * renderType % 3 + 1 is the next type (1→2, 2→3, 3→1) and (renderType + 1) % 3 + 1 is the
	 * previous one, so going from 3 to 2 gives (4 % 3) + 1 = 2 and calls showPrevious.
	 */
	private void switchRenderType(int type, MediaItem item) {
		releaseMediaRender();
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.render_flipper);
		{
			if (type == this.renderType % 3 + 1) {
				viewFlipper.showNext();
			} else if (type == (this.renderType + 1) % 3 + 1) {
				viewFlipper.showPrevious();
			} else {
				showLoading(R.string.error_player_type_error, false);
			}
		}
		this.renderType = type;

		if (this.renderType == 1 || this.renderType == 2) {
			// 停住画面，等待传启动播放
		} else if (this.renderType == 3) {
			// 图片特殊播放需要切换完成就开始播放
		}

		initMediaRender(this.renderType, item);

	}

	/**
	 * The display metrics are refreshed before the decoder thread starts. A failure to start the
	 * thread is only logged.
	 */
	private void loadImageAsync(String name) {
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		try {
			new Thread(new AlbumArtDecoder(this, name)).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化视频界面
	 */
	private void initVideoViews(MediaItem item) {
		// Playback is not started here; surfaceCreated calls startPlayback once the video surface
		// exists. For non-local URLs an ad is requested and playingAd is set, which holds
		// startVideo back for as long as the flag stays true.
		AdDownloader.getInstance().setSize(screenWidth, screenHeight);

		controlHider = null;
		controlLayout = (RelativeLayout) findViewById(R.id.controlLayout);

		adView = (ImageView) findViewById(R.id.ad_view);

		adGifView = (GifViewer) findViewById(R.id.ad_gifview);
		adGifView.setMaxSize(screenWidth, screenHeight);

		adViewStart = (ImageView) findViewById(R.id.ad_view_start);

		adGifViewStart = (GifViewer) findViewById(R.id.ad_gifview_start);
		adGifViewStart.setMaxSize(screenWidth, screenHeight);

		playPauseButton = (MediaButton) findViewById(R.id.btnPauseAndPlay);
		playPauseButton.setDisabledIcons(R.drawable.con_pause_nor,
				R.drawable.con_pause_focus, R.drawable.con_pause_press,
				R.drawable.con_pause_dis_nor, R.drawable.con_pause_dis_focus,
				R.string.video_control_pause);
		playPauseButton.setOnClickListener(this);
		playPauseButton.setEnabled(false);
		playPauseButton.setTag("play");
		playPauseButton.requestFocus();
		stopButton = (MediaButton) findViewById(R.id.btnStop);
		stopButton.setDisabledIcons(R.drawable.con_stop_nor,
				R.drawable.con_stop_focus, R.drawable.con_stop_press,
				R.drawable.con_stop_dis_nor, R.drawable.con_stop_dis_focus,
				R.string.video_control_stop);
		stopButton.setOnClickListener(this);
		stopButton.setEnabled(false);

		positionText = (TextView) findViewById(R.id.playProgress);
		durationText = (TextView) findViewById(R.id.playDuration);

		progressSeekBar = (MediaSeekbar) findViewById(R.id.videoSeekBar);
		progressSeekBar.setFocusable(false);
		progressSeekBar.setThumb(getResources().getDrawable(
				R.drawable.con_position));
		videoSurface = (SurfaceView) findViewById(R.id.videoShowView);
		videoSurface.getHolder().addCallback(this);

		adTimeText = (TextView) findViewById(R.id.ad_time);
		adContent = (LinearLayout) findViewById(R.id.adContent);
		adContent.setFocusable(false);
		adContent.setVisibility(View.INVISIBLE);

		initControls();
		showLoading(R.string.loading_info, true);
		String url = ((MediaResource) item.getResources().get(0)).getUri();
		if (!DeviceUtils.isLocalUrl(url)) {
			AdDownloader.getInstance().setHandler(adHandler);
			AdDownloader.getInstance().requestAd(10006);
			playingAd = true;
		} else {
			playingAd = false;
		}

	}

	/**
	 * The second argument is passed to selectResourceUrl as a resource index, not as a seek
	 * position; every caller shown passes 0. The player is created lazily and reused for later
	 * items, and its events go to playerHandler.
	 */
	synchronized void startPlayback(MediaItem item, int position) {
		resetProgressUi(true);
		if (player == null) {
			player = new MediaPlayerWrapper();
			player.setHandler(playerHandler);

		}
		String url = getItemUrl(item);
		if (url != null && url.length() > 0) {
			DMRApplication.markInitialized(getApplicationContext());

			if (this.renderType == 1) {
				PickerService.getInstance().playMedia(url,
						Event.ResourceType.VIDEO);
			} else if (this.renderType == 2) {
				PickerService.getInstance().playMedia(url,
						Event.ResourceType.AUDIO);
			}

		}

		// Cleared before play so that startVideo cannot start the new source until it reports
		// prepared.
		isPrepared = false;
		videoUrl = (String) selectResourceUrl(item, position);
		Logger.info("RenderPlayerActivity", "videoUrl = " + videoUrl);

		player.play(selectResourceUrl(item, position));
		// If the surface is not ready yet, surfaceCreated or surfaceChanged attaches it later.
		if (surfaceHolder != null && 1 == this.renderType) {
			player.setDisplay(surfaceHolder);
		}
		String durString = item.getDuration();
		Logger.logDebug("-----ChContentItem--durString:" + durString);
		if (durString != null && !"".equals(durString)) {
			parseDurationUi(item.getDuration());
		}
		// Blank metadata fields fall back to localized defaults. The default album image is shown
		// first, and the first album art, if any, is then loaded in the background.
		if (this.renderType == 2) {
			String title = item.getTitle();
			String album = item.getAlbum();
			String artist = item.getArtist();

			String audioTtile = getResources().getString(R.string.audio_title);
			String audioAlbum = getResources().getString(R.string.audio_album);
			String audioArtist = getResources()
					.getString(R.string.audio_artist);

			if (null != title && title.length() > 0) {
				audioTtile = title;
			}

			if (null != album && album.length() > 0) {
				audioAlbum = album;
			}

			if (null != artist && artist.length() > 0) {
				audioArtist = artist;
			}

			DeviceUtils.setTruncatedText(audioTtile, audioNameText);
			DeviceUtils.setTruncatedText(audioArtist, audioArtistText);

			albumImage.setImageResource(R.drawable.default_album);
			List<AlbumArt> albumArts = item.getAlbumArts();
			if (null != albumArts && albumArts.size() > 0) {
				loadImageAsync(albumArts.get(0).getUri());
			}

		}
	}

	/**
	 * Unlike parseDurationUi, this sets durationZero in both directions. The duration also becomes
	 * the seekbar maximum, so progress values share its unit.
	 */
	void setDurationUi(int duration) {
		String text = TimeUtils.formatTime(duration);
		if ("00:00".equals(text)) {
			durationZero = true;
		} else {
			durationZero = false;
		}
		durationMs = duration;
		durationText.setText(text);
		progressSeekBar.setMax(duration);

		if (2 == this.renderType) {
			String tempText = "\\" + text;
			audioDurationShowText.setText(tempText);
		}
	}

	/**
	 * Applies a duration string from the item's metadata. This path only ever sets durationZero to
	 * true; it does not clear it.
	 */
	private void parseDurationUi(String duration) {
		int durationSeconds = TimeUtils.parseTimeToMillis(duration);
		String durationTextSTR = TimeUtils.formatTime(durationSeconds);
		if ("00:00".equals(durationTextSTR)) {
			durationZero = true;
		}
		durationMs = durationSeconds;
		durationText.setText(durationTextSTR);
		progressSeekBar.setMax(durationSeconds);

		if (2 == this.renderType) {
			String tempText = "\\" + durationTextSTR;
			audioDurationShowText.setText(tempText);
		}
	}

	/**
	 * 初始化音频界面
	 */

	private void initAudioViews(MediaItem item) {
		// Audio needs no surface, so this binds the audio-specific controls and starts playback
		// immediately.
		audioLayout = (FrameLayout) findViewById(R.id.render_audio);
		Drawable drawable = PhotoUtil.loadResourceDrawable(
				getApplicationContext(), R.drawable.setting_bg);
		audioLayout.setBackgroundDrawable(drawable);

		controlHider = null;
		controlLayout = (RelativeLayout) findViewById(R.id.controlLayoutAudio);
		playPauseButton = (MediaButton) findViewById(R.id.btnPauseAndPlayAudio);
		playPauseButton.setDisabledIcons(R.drawable.con_pause_nor,
				R.drawable.con_pause_focus, R.drawable.con_pause_press,
				R.drawable.con_pause_dis_nor, R.drawable.con_pause_dis_focus,
				R.string.video_control_pause);
		playPauseButton.setOnClickListener(this);
		playPauseButton.setEnabled(false);
		playPauseButton.setTag("play");

		stopButton = (MediaButton) findViewById(R.id.btnStopAudio);
		stopButton.setDisabledIcons(R.drawable.con_stop_nor,
				R.drawable.con_stop_focus, R.drawable.con_stop_press,
				R.drawable.con_stop_dis_nor, R.drawable.con_stop_dis_focus,
				R.string.video_control_stop);
		stopButton.setOnClickListener(this);
		stopButton.setEnabled(false);

		albumImage = (ImageView) findViewById(R.id.audio_album_image);
		audioNameText = (TextView) findViewById(R.id.audio_name);
		audioArtistText = (TextView) findViewById(R.id.audio_artist);
		progressSeekBar = (MediaSeekbar) findViewById(R.id.audio_progressBar);
		progressSeekBar.setThumb(getResources().getDrawable(
				R.drawable.con_position));
		durationText = (TextView) findViewById(R.id.audio_duration);
		positionText = (TextView) findViewById(R.id.audio_position);
		audioDurationShowText = (TextView) findViewById(R.id.audio_duration_show);
		positionShowText = (TextView) findViewById(R.id.audio_position_show);
		visualizerView = (VisualizerView) findViewById(R.id.pinpu_voice);
		visualizerView.init();

		initControls();
		showLoading(R.string.loading_info, true);
		startPlayback(item, 0);
	}

	/**
	 * Each LEFT or RIGHT press cancels the pending timer and schedules a TrafficReportTask one
	 * second later, so the task only runs after a one-second pause. For example, three quick RIGHT
	 * presses leave keyRepeatCount at 3 and one task firing a second after the third press.
	 * Switching to LEFT restarts the count at 1.
	 */
	private void scheduleSeekTimer(int keyCode) {

		if (keyCode != lastKeyCode) {
			keyRepeatCount = 1;
			lastKeyCode = keyCode;
		} else {
			keyRepeatCount++;
		}
		if (progressTimer != null) {
			progressTimer.cancel();
		}
		progressTimer = new Timer();
		progressTimer.schedule(new TrafficReportTask(this), 1000L);
	}

	/**
	 * Photos always use automatic resource selection (type -1). They are loaded on a worker thread
	 * after the loading overlay is shown.
	 */
	private void initPhotoViews(MediaItem item) {
		photoLayout = (RelativeLayout) findViewById(R.id.render_photo);
		Drawable drawable = PhotoUtil.loadResourceDrawable(
				getApplicationContext(), R.drawable.setting_bg);
		photoLayout.setBackgroundDrawable(drawable);

		photoOne = (ImageView) findViewById(R.id.photo_one);
		photoTwo = (ImageView) findViewById(R.id.photo_two);

		showLoading(R.string.loading_info, true);

		prevDisappearAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.prev_disappear);
		prevDisappearAnim.setAnimationListener(new PrevAnimationListener(this));

		nextShowAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.next_show);
		nextShowAnim.setAnimationListener(new PlayerAnimationListener(this));

		adPaused = false;
		startLoadThread(selectResourceUrl(item, -1));
	}

	/**
	 * Like selectResourceUrl, this returns the first resource's URI with the same fallbacks, but
	 * it never selects a resolution and never changes currentItem.
	 */
	private String getFirstUrl(MediaItem item) {
		String filePath = this.filePath;
		if (item != null && item.getResources() != null
				&& item.getResources().size() > 0) {
			String url = item.getResources().get(0).getUri();
			filePath = url;
			String TAG = "RenderPlayerActivity";
			Logger.debug(TAG, "==============>GetURL:" + url
					+ " item.getResList() SIZE:" + item.getResources().size());
			if (filePath == null || filePath.equals("togic")) {
				filePath = this.filePath;
			}
		}
		return filePath;
	}

	/**
	 * Runs a CountdownTask immediately and then every second on the shared positionTimer.
	 */
	void startPositionTask(int period) {
		scheduledPosition = period + 1;
		positionTask = new CountdownTask(this);
		positionTimer.schedule(positionTask, 0L, 1000L);

	}

	/**
	 * Replays an item in the mode already shown. Case 1 has no break, so video releases the
	 * visualizer and then runs the audio steps too: it resets the play button to a disabled play
	 * icon and calls startPlayback on the existing player.
	 */
	private void resumeRender(MediaItem item) {
		initScreenScale();
		if (this.renderType == 1 || this.renderType == 2) {
			// 停住画面，等待传启动播放
		} else if (this.renderType == 3) {
			// 图片特殊播放需要切换完成就开始播放
		}

		switch (this.renderType) {
		case 1:// 视频切换
			releaseVisualizer();
		case 2:// 音频切换
			showLoading(R.string.loading_info, true);
			playPauseButton.setTag("play");
			playPauseButton.setDisabledIconsWithFocus(R.drawable.con_play_nor,
					R.drawable.con_play_focus, R.drawable.con_play_press,
					R.drawable.con_play_dis_nor, R.drawable.con_play_dis_foucs,
					R.string.video_control_play, playPauseButton.isFocused());
			playPauseButton.setEnabled(false);
			stopButton.setEnabled(false);
			startPlayback(item, 0);
			break;
		case 3:// 图片切换相同内容重新开始播放
			releaseVisualizer();
			startLoadThread(selectResourceUrl(item, -1));
		}
	}

	/**
	 * The fade-out animation is attached once, when the hider is created.
	 */
	private void initControls() {
		if (controlHider == null) {
			controlHider = new TimedViewHider();
			controlHider.addViews(controlLayout);
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.fade_out);
			controlHider.setAnimation(fadeOutAnimation);
		}
	}

	/**
	 * The type defaults to 1. A type outside 1 to 3, or a missing item, leaves an error message on
	 * screen and initializes nothing. A missing intent does the same.
	 */
	private void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			renderType = intent.getIntExtra("type", 1);
			item = (MediaItem) intent.getSerializableExtra("item");
			filePath = intent.getStringExtra("file");
			if (renderType <= 0
					|| renderType > 3
					|| (item == null)) {
				showLoading(R.string.error_file_type_error, false);
				return;
			} else {
				ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.render_flipper);
				viewFlipper.setDisplayedChild(renderType - 1);
			}

			if (this.renderType != 1 && this.renderType != 2) {
			}

			initMediaRender(renderType, item);
		} else {
			showLoading(R.string.error_no_file_error, false);
			return;
		}
	}

	/**
	 * Stops and releases the visualizer but keeps the view, re-initializing it so it can be
	 * reused. A visualizer that is not enabled is left as it is.
	 */
	final void releaseVisualizerKeepView() {
		if (visualizer != null && visualizer.getEnabled()) {
			try {
				visualizer.setEnabled(false);
			} catch (IllegalStateException e) {

			}

			visualizer.release();
			visualizer = null;
		}

		if (visualizerView != null) {
			visualizerView.init();
		}
	}

	/**
	 * Unlike releaseVisualizerKeepView, this also releases the view and sets it to null, so audio
	 * mode must look it up again in initAudioViews.
	 */
	private void releaseVisualizer() {
		if (visualizer != null && visualizer.getEnabled()) {
			try {
				visualizer.setEnabled(false);
			} catch (IllegalStateException e) {

			}

			visualizer.release();
			visualizer = null;
		}
		if (visualizerView != null) {
			visualizerView.release();
			visualizerView = null;
		}
	}

	/**
	 * Tears down whatever the current renderType set up. Video and audio stop and release the
	 * player and clear the seek timer; audio keeps the visualizer view. Photo mode cancels
	 * animations, drops both bitmaps and stops adTimer.
	 */
	private void releaseMediaRender() {
		Logger.logDebug("=================>releaseMediaRender" + renderType);
		switch (renderType) {
		case 1:
		case 2:
			cancelSeekTimer();
			mediaActive = false;
			mediaReady = false;
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}

			if (renderType == 2) {
				releaseVisualizerKeepView();
			}
			break;
		case 3:
			// Setting finishing makes getPlaybackState report END for photos during teardown.
			finishing = true;
			adPaused = false;
			prevDisappearAnim.cancel();
			nextShowAnim.cancel();
			photoOne.setImageBitmap(null);
			photoTwo.setImageBitmap(null);
			photoBitmapOne = null;
			photoBitmapTwo = null;
			if (adTimer != null) {
				adTimer.cancel();
				adTimer = null;
			}

			break;
		}
	}

	/**
	 * removeCallbacks first, so that repeated first presses do not stack several pending
	 * runnables.
	 */
	private void handleBackPress() {
		backPressCount++;
		if (backPressCount == 1) {
			ToastUtils.makeToast(this, R.string.exit_tip,
					Toast.LENGTH_SHORT).show();
			exitHandler.removeCallbacks(exitRunnable);
			exitHandler.postDelayed(exitRunnable, exitDelayMs);
		} else if (backPressCount >= 2) {
			// The stop is reported and stopRequested is set before finish, so state queries report
			// a stop during teardown.
			notifyRenderState(1104);
			stopRequested = true;
			showLoading(R.string.alert_message_on_stop, true);
			finish();

		}
	}

	private void cancelSeekTimer() {

		lastKeyCode = 0;
		keyRepeatCount = 0;
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}

	}

	/**
	 * The timer itself is kept alive, only the task is cancelled, because a cancelled
	 * java.util.Timer cannot accept new tasks from startPositionTask.
	 */
	final void cancelPositionTask() {
		if (positionTask != null) {
			positionTask.cancel();
		}
		positionTimer.purge();
	}

	/**
	 * Starts video only when no ad is pending, the source is prepared and a player exists. On the
	 * firmware that DeviceUtils.isZlm60Firmware() detects, local URLs first get a full-screen
	 * surface.
	 */
	final synchronized void startVideo() {
		Log.d("RenderPlayerActivity", "startVideo, isPlayingAD=" + playingAd
				+ ", isPrepared=" + isPrepared);
		if (!playingAd && isPrepared && null != player) {
			if (DeviceUtils.isZlm60Firmware() && DeviceUtils.isLocalUrl(videoUrl))
			{
				setSurfaceViewParams();
			}
			player.start();
			initScreenScale();
		}
	}

	/**
	 * Sizes the surface to the full display. Margins are zeroed and the params reapplied only when
	 * the parent uses FrameLayout params.
	 */
	private void setSurfaceViewParams() {
		Logger.info("RenderPlayerActivity", "SetSurfaceviewParam in");
		if (null != videoSurface)
		{
			Point outSize = new Point();
			getWindowManager().getDefaultDisplay().getSize(outSize);
			int mDisplayWidth = outSize.x;
			int mDisplayHeight = outSize.y;
			
			ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
			lp.width = mDisplayWidth;
			lp.height = mDisplayHeight;
			
			if (lp instanceof FrameLayout.LayoutParams)
			{
				FrameLayout.LayoutParams params_f = (FrameLayout.LayoutParams)lp;
				params_f.leftMargin = 0;
				params_f.topMargin = 0;
				videoSurface.setLayoutParams(params_f);
				Logger.info("RenderPlayerActivity", "SetSurfaceviewParam params_f.width = "+ params_f.width +" params_f.height = " + params_f.height+
						"params_f.leftMargin = " + params_f.leftMargin + " params_f.topMargin = " + params_f.topMargin);
			}
		}
	}

	/**
	 * Decides on the volume stream used by message 1202. It is true when Build.DISPLAY, trimmed,
	 * contains "ZLS59Gi".
	 */
	private boolean isSpecialDevice() {
		String deviceModel = Build.DISPLAY;
		if (TextUtils.isEmpty(deviceModel)) {
			return false;
		} else {
			deviceModel = deviceModel.trim();
			if (deviceModel.contains("ZLS59Gi")) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Opaque loading overlay. A default background is added if none is set, and isAnim toggles the
	 * spinner.
	 */
	protected synchronized void showLoading(int textId, boolean isAnim) {
		View loadingLayout = findViewById(R.id.loading_layout);
		TextView loadingInfo = (TextView) loadingLayout
				.findViewById(R.id.loading_info);
		loadingInfo.setText(textId);
		LoadingView iv = (LoadingView) loadingLayout
				.findViewById(R.id.loading_anim_view);
		if (loadingLayout != null) {

			if (loadingLayout.getBackground() == null) {
				loadingLayout
						.setBackgroundResource(R.drawable.loading_background);
			}

			loadingLayout.setVisibility(View.VISIBLE);

			if (isAnim) {

				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}

		}
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		// Loads a new item. In photo mode with the player started or paused, the item is ignored
		// and skipResume is set. Otherwise every timer is cancelled and the stop and pause flags
		// are reset. An arg1 outside 1 to 3 shows an error; the same type replays in place, and a
		// different type switches views.
		case 1010:
			skipResume = false;
			pendingMessage = null;
			if (renderType == 3
					&& player != null
					&& (player.getState() == PlayerState.STARTED || player
							.getState() == PlayerState.PAUSED)) {

				skipResume = true;
				break;
			} else {
				if (exitTimer != null) {
					exitTimer.cancel();
					exitTimer = null;
				}

				if (adTimer != null) {
					adTimer.cancel();
					adTimer = null;
				}

				cancelSeekTimer();
				finishing = false;
				adPaused = false;
				stopRequested = false;
				if (msg.arg1 <= 0
						|| msg.arg1 > 3) {
					showLoading(R.string.error_file_type_error, false);
					break;
				}

				item = (MediaItem) msg.obj;
				switchCount = 0;
				if (renderType == msg.arg1) {
					resumeRender(item);
				} else {
					switchRenderType(msg.arg1, item);
				}
			}
			break;
		// Exits on request: hides the overlay, shows a releasing message, tears down the current
		// mode, reports a stop and finishes.
		case 1020:
			initScreenScale();
			showLoading(R.string.releasing_resource, true);
			releaseMediaRender();
			notifyRenderState(1104);
			finish();
			break;
		case 1102:

			// Consumes the single play command that follows an item ignored in photo mode.
			if (skipResume) {
				skipResume = false;
				break;
			}
			if (player != null) {
				if (mediaActive && controlHider != null) {
					controlHider.start();
				}
				// The player is only started when the button tag still says "play", so repeated
				// play commands do not restart it.
				if ((this.renderType == 2 || this.renderType == 1)
						&& playPauseButton.getTag().equals("play")) {
					playPauseButton.setTag("pause");
					playPauseButton
							.setDisabledIconsWithFocus(
									R.drawable.con_pause_nor,
									R.drawable.con_pause_focus,
									R.drawable.con_pause_press,
									R.drawable.con_pause_dis_nor,
									R.drawable.con_pause_dis_focus,
									R.string.video_control_pause,
									playPauseButton.isFocused());
					player.start();
				}
			}
			// Resuming a paused photo session re-arms a 20-second AdFlagTask.
			if (renderType == 3 && adPaused) {
				adTimer = new Timer();
				AdFlagTask adFlagTask = new AdFlagTask(this);
				adTimer.schedule(adFlagTask, 20000L);
				adPaused = false;
			}
			notifyRenderState(1102);
			break;
		case 1103:

			// Video and audio pause the player and show the play icon. Photo mode has no player,
			// so it cancels adTimer and sets adPaused, which getPlaybackState then reports as
			// PAUSED.
			if (this.renderType == 2 || this.renderType == 1) {

				if (player == null) {
					break;
				} else {
					if (mediaActive && controlHider != null) {
						controlHider.start();
					}
					player.pause();
					playPauseButton.setTag("play");
					playPauseButton
							.setDisabledIconsWithFocus(
									R.drawable.con_play_nor,
									R.drawable.con_play_focus,
									R.drawable.con_play_press,
									R.drawable.con_play_dis_nor,
									R.drawable.con_play_dis_foucs,
									R.string.video_control_play,
									playPauseButton.isFocused());
				}
			} else {
				if (adTimer != null) {
					adTimer.cancel();
				}
				adPaused = true;
			}
			notifyRenderState(1103);
			break;
		// Video and audio release the player and schedule ActivityFinishTask after 2 seconds.
		// Photo mode schedules DelayedFinishTask instead, guarded by finishing so it is scheduled
		// only once.
		case 1104:
			stopRequested = true;
			initScreenScale();
			if (mediaActive && controlHider != null) {
				controlHider.start();
			}
			if (renderType == 2 || renderType == 1) {
				showLoading(R.string.alert_message_on_stop, false);
				if (player != null) {
					// playerStopped stays false during teardown, so getPlaybackState reports IDLE
					// until release finishes and STOPPED afterwards.
					playerStopped = false;
					player.stop();
					player.release();
					player = null;
					mediaActive = false;
					mediaReady = false;
					releaseVisualizerKeepView();
					playerStopped = true;
					exitTimer = new Timer();
					exitTimer
							.schedule(new ActivityFinishTask(this), 2000L);
				}
				playPauseButton.setEnabled(false);
				stopButton.setEnabled(false);
			} else {
				if (!finishing) {
					finishing = true;
					exitTimer = new Timer();
					exitTimer.schedule(new DelayedFinishTask(this), 2000L);
				}
			}
			notifyRenderState(1104);
			break;
		// The position is parsed as colon-separated fields, each multiplying the running total by
		// 60. For example, "01:02:03.5" gives 1, then 62, then 3723 with the fraction truncated,
		// which is 3723000 ms. Text that is not numeric shows an unsupported-protocol toast.
		case 1105:

			if (this.renderType == 2 || this.renderType == 1) {

				String progress = (String) msg.obj;
				Logger.logDebug("================>info:" + progress);
				if (progress != null) {
					try {
						String TEMPprogressString[] = progress.split(":");
						int currentPos = 0;
						for (int i = 0; i < TEMPprogressString.length; i++) {
							currentPos *= 60;
							currentPos += (int) Float
									.parseFloat(TEMPprogressString[i]);
						}
						int seekPos = currentPos * 1000;
						pendingMessage = null;
						if (player != null) {
							// Seeking only happens in states that accept it. In any other state
							// the message is kept in pendingMessage.
							if (player.getState() == PlayerState.PREPARED ||
									player.getState() == PlayerState.STARTED || player.getState() == PlayerState.PAUSED ||
									player.getState() == PlayerState.STOPPED || player.getState() == PlayerState.PLAYBACK_COMPLETED )
							{
								player.seekTo(seekPos);
							}
							else
							{
								pendingMessage = msg;
							}
						}
						if (this.renderType == 1) {
							showLoadingView(R.string.loading_info, true);
						}
					} catch (NumberFormatException e) {
						Logger.error(getClass().getSimpleName(),
								e.getMessage());
						ToastUtils.makeToast(this,
								R.string.protocol_not_support,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		// arg1 is a volume from 0 to 100. It is applied directly when the stream maximum is 100,
		// otherwise scaled to that maximum: a maximum of 15 and arg1 60 give 15 × 0.6 = 9. The
		// special device uses stream type 100 instead of STREAM_MUSIC.
		case 1202:

			AudioManager audioManager = (AudioManager) DMRApplication
					.getInstance().getApplicationContext()
					.getSystemService(Context.AUDIO_SERVICE);
			if (isSpecialDevice()) {
				int maxVolumeMaya = audioManager
						.getStreamMaxVolume(100);
				if (maxVolumeMaya == 100) {
					audioManager.setStreamVolume(100,
							msg.arg1,
							AudioManager.FLAG_SHOW_UI);
				} else {
					audioManager.setStreamVolume(100,
							(int) (maxVolumeMaya * ((double) msg.arg1 / 100d)),
							AudioManager.FLAG_SHOW_UI);
				}
			} else {
				int maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if (maxVolume == 100) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							msg.arg1,
							AudioManager.FLAG_SHOW_UI);
				} else {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							(int) (maxVolume * ((double) msg.arg1 / 100d)),
							AudioManager.FLAG_SHOW_UI);
				}
			}

			break;
		// arg1 == 1 mutes music and silences the ringer; any other value restores both.
		case 1203:

			AudioManager audioManager206 = (AudioManager) DMRApplication
					.getInstance().getApplicationContext()
					.getSystemService(Context.AUDIO_SERVICE);
			if (msg.arg1 == 1) {
				audioManager206.setStreamMute(AudioManager.STREAM_MUSIC, true);
				audioManager206.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			} else {
				audioManager206.setStreamMute(AudioManager.STREAM_MUSIC, false);
				audioManager206.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
			break;
		}
	}

	/**
	 * The back key is always consumed: it hides visible controls, and otherwise counts towards
	 * exiting.
	 */
	@Override
	protected boolean handleBackKey() {
		if (mediaActive && controlHider != null
				&& controlLayout.getVisibility() == View.VISIBLE) {
			controlHider.hideViews();
		} else {
			handleBackPress();
		}
		return true;
	}

	/**
	 * Same as showLoading, but with no background, so the video stays visible under the text and
	 * spinner.
	 */
	protected synchronized void showLoadingView(int textId, boolean isAnim) {
		View loadingLayout = findViewById(R.id.loading_layout);
		TextView loadingInfo = (TextView) loadingLayout
				.findViewById(R.id.loading_info);
		loadingInfo.setText(textId);

		LoadingView iv = (LoadingView) loadingLayout
				.findViewById(R.id.loading_anim_view);
		if (loadingLayout != null) {
			loadingLayout.setBackgroundResource(0);
			loadingLayout.setVisibility(View.VISIBLE);

			if (isAnim) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any key except BACK restarts the hide timer, and so does LEFT or RIGHT while the controls
	 * are visible. When the controls were hidden, that key only reveals them and is consumed. LEFT
	 * and RIGHT with hidden controls pass through to onKeyDown for seeking.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (controlLayout != null) {
			int visibility = controlLayout.getVisibility();
			if (event.getKeyCode() != KeyEvent.KEYCODE_BACK
					&& ((event.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT && event
							.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT) || visibility == View.VISIBLE)
					&& mediaActive && controlHider != null) {
				controlHider.start();
				if (visibility != View.VISIBLE) {
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While media is active, a touch restarts the hide timer. A touch made while the controls
		// are hidden only reveals them.
		if (controlLayout != null) {
			int visibility = controlLayout.getVisibility();
			if (mediaActive && controlHider != null) {
				controlHider.start();
				if (visibility != View.VISIBLE) {
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Hides the loading overlay and removes its background.
	 */
	protected synchronized void initScreenScale() {
		View loadingLayout = findViewById(R.id.loading_layout);
		if (loadingLayout != null) {
			loadingLayout.setBackgroundResource(0);
			loadingLayout.setVisibility(View.GONE);
		}
    }
 
	@Override
	public int getPlaybackState() {
		// Photo mode reports END while finishing and otherwise STARTED or PAUSED according to
		// adPaused. Video or audio with no player reports END. After a stop request it reports
		// IDLE until the player is released, then STOPPED.
		PlayerState playerState;
		if (renderType == 3 || player == null)
			if (renderType == 3)
				if (!finishing) {
					if (adPaused) {
						playerState = PlayerState.PAUSED;
					} else {
						playerState = PlayerState.STARTED;
					}
				} else {
					playerState = PlayerState.END;
				}
			else {
				playerState = PlayerState.END;
			}
		else if (!this.stopRequested) {
			playerState = this.player.getState();
		} else if (!this.playerStopped) {
			playerState = PlayerState.IDLE;
		} else {
			playerState = PlayerState.STOPPED;
		}

		// Codes: 2 for started; 3 for idle, initialized, preparing or prepared; 1 for paused; 0
		// for every other state, such as END or STOPPED.
		if (PlayerState.STARTED == playerState) {
			return 2;
		} else if (PlayerState.IDLE == playerState
				|| PlayerState.INITIALIZED == playerState
				|| PlayerState.PREPARING == playerState
				|| PlayerState.PREPARED == playerState) {
			return 3;
		} else {
			if (PlayerState.PAUSED == playerState) {
				return 1;
			}
			return 0;
		}

	}

	/**
	 * Both getters return 0 when no player exists, as in photo mode or after a stop.
	 */
	@Override
	public int getDuration() {

		return (player != null ? player.getDuration() : 0);
	}

	@Override
	public int getPosition() {

		return (player != null ? player.getCurrentPosition() : 0);
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		Logger.logDebug("==================>>>onCancel");
		initScreenScale();
		finish();

	}

	/**
	 * The button tag, not a query to the player, decides whether this is play or pause.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnPauseAndPlayAudio:
		case R.id.btnPauseAndPlay:
			if (playPauseButton.getTag().equals("play")) {
				player.start();
				playPauseButton.setTag("pause");
				playPauseButton.setDisabledIconsWithFocus(R.drawable.con_pause_nor, R.drawable.con_pause_focus,
						R.drawable.con_pause_press, R.drawable.con_pause_dis_nor, R.drawable.con_pause_dis_focus,
						R.string.video_control_pause, playPauseButton.isFocused());
				notifyRenderState(1102);
			} else {
				player.pause();
				playPauseButton.setTag("play");
				playPauseButton.setDisabledIconsWithFocus(R.drawable.con_play_nor, R.drawable.con_play_focus,
						R.drawable.con_play_press, R.drawable.con_play_dis_nor, R.drawable.con_play_dis_foucs,
						R.string.video_control_play, playPauseButton.isFocused());
				notifyRenderState(1103);
			}
			break;
		case R.id.btnStopAudio:
		// Reports the stop and sets stopRequested before tearing down, so state queries during
		// teardown see the stop rather than a live player.
		case R.id.btnStop:
			notifyRenderState(1104);
			stopRequested = true;
			playPauseButton.setEnabled(false);
			stopButton.setEnabled(false);
			initScreenScale();
			showLoading(R.string.alert_message_on_stop, false);
			if(renderType == 2)
			{
				visualizerView.init();
			}
			
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}

			finish();
			break;

		}

	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// The screen size is captured before readIntent, because initVideoViews uses it to size
		// the ad downloader and the GIF views.
		Point outSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(outSize);
		screenWidth = outSize.x;
		screenHeight = outSize.y;
		
		app.setUpgradeForced(false);
		app.registerDMRender();
		
		setContentView(R.layout.render_player_activity);
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.render_flipper);
		viewFlipper.setInAnimation(getApplicationContext(),
				R.anim.render_player_enter);
		viewFlipper.setOutAnimation(getApplicationContext(),
				R.anim.render_player_exit);
		// Registered before readIntent, so the renderer sees this activity as its state source
		// before any playback starts.
		RenderService.dlnaRenderer.setStateProvider(this);
		readIntent();
	}

	@Override
	protected void onDestroy() {
		// Upgrades are forced only while teardown runs, and reset to false after super.onDestroy.
		app.setUpgradeForced(true);
		Logger.debug(getClass().getSimpleName(),
				"====================>>>onDestroy");
		if (null != photoTwo) {
			photoTwo.setImageBitmap(null);
			photoTwo.clearAnimation();
		}
		if (null != photoOne) {
			photoOne.setImageBitmap(null);
			photoOne.clearAnimation();
		}
		finishing = true;
		cancelSeekTimer();

		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
		photoBitmapTwo = null;
		photoBitmapOne = null;

		app.unRegisterDMRender();
		releaseVisualizer();
		initScreenScale();
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		controlLayout = null;
		RenderService.dlnaRenderer.setStateProvider(null);
		if (audioLayout != null) {
			PhotoUtil.recycleBackground(audioLayout);

			audioLayout.setBackgroundDrawable(null);
			audioLayout = null;
		}
		if (photoLayout != null) {
			PhotoUtil.recycleBackground(photoLayout);
			photoLayout.setBackgroundDrawable(null);
			photoLayout = null;
		}

		super.onDestroy();
		app.setUpgradeForced(false);
		durationZero = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 21 and 22 are KEYCODE_DPAD_LEFT and KEYCODE_DPAD_RIGHT, and 0 is View.VISIBLE. Seeking
		// only takes these keys while the controls are hidden, matching dispatchKeyEvent, which
		// lets them through in that case.
		if ((renderType == 2 || renderType == 1) && mediaActive
				&& controlLayout != null && controlLayout.getVisibility() != 0
				&& (keyCode == 21 || keyCode == 22)) {
			scheduleSeekTimer(keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only active video is paused here, with its prior state saved. Audio keeps playing in the
		// background.
		if (this.renderType == 1 && mediaActive) {
			if (player != null) {
				lastPlayerState = player.getState();
				player.pause();
				playPauseButton.setTag("play");
				playPauseButton.setDisabledIconsWithFocus(
						R.drawable.con_play_nor, R.drawable.con_play_focus,
						R.drawable.con_play_press, R.drawable.con_play_dis_nor,
						R.drawable.con_play_dis_foucs,
						R.string.video_control_play, playPauseButton.isFocused());
				notifyRenderState(1103);
			}
		}
		if (renderType == 3)
			app.unRegisterDMRender();
		// The service is bound in onResume and unbound here. The ad handler is dropped so that ad
		// results do not arrive while the activity is paused.
		unbindService(serviceConnection);

		AdDownloader.getInstance().setHandler(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Video resumes unless it had already been paused before onPause.
		if (renderType == 1 && mediaActive && lastPlayerState != PlayerState.PAUSED) {
			player.start();
			playPauseButton.setTag("pause");
			playPauseButton.setDisabledIconsWithFocus(R.drawable.con_pause_nor, R.drawable.con_pause_focus,
					R.drawable.con_pause_press, R.drawable.con_pause_dis_nor, R.drawable.con_pause_dis_focus,
					R.string.video_control_pause, playPauseButton.isFocused());
			notifyRenderState(1102);
		}
		app.registerDMRender();
		
		bindService(new Intent(this, RenderService.class), serviceConnection, BIND_AUTO_CREATE);
		AdDownloader.getInstance().setHandler(adHandler);
	}

	@Override
	protected void onStop() {
		Logger.debug(getClass().getSimpleName(),
				"====================>>>onStop");
		// Video and audio release their player on stop. Photo mode keeps its state.
		switch (renderType) {
		case 1:
		case 2:
			cancelSeekTimer();
			mediaActive = false;
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
			break;
		case 3:
			break;
		}

		BitmapCache.getInstance().clear();
		super.onStop();

		// If the activity is only stopped, not finishing, message 10 goes to playerHandler 100 ms
		// later.
		if (!isFinishing())
			playerHandler.sendEmptyMessageDelayed(10, 100);
	}

	/**
	 * Keeps the latest holder, so a player created later can be attached in startPlayback.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.debug("DMRApplication", "=============>surfaceChanged");
		surfaceHolder = holder;
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug("DMRApplication", "=============>surfaceCreated");
		surfaceHolder = holder;
		if (player != null) {
			player.setDisplay(holder);
		}

		// Video playback begins here, once the surface exists, rather than in initVideoViews.
		startPlayback(item, 0);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.debug("DMRApplication", "=============>surfaceDestroyed");
		// Once the surface is gone, the holder is dropped and this activity stops listening.
		// mediaActive is cleared so that key and resume handling no longer act on the player.
		if (holder != null) {
			surfaceHolder = null;
			holder.removeCallback(this);
		}
		mediaActive = false;
	}	
}
