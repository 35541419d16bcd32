/*
 * Shows photos pushed through the application's main handler, fading the previous bitmap out of
 * photoOne while the new one animates into photoTwo. onStart registers this activity as the photo
 * callback and replays the screenshot kept by the application. onStop unregisters it, stores the
 * latest bitmap back as that screenshot, then hands on a queued audio or video item or reports
 * play states. A "playing" slide-show state makes each photo advance a counter reported to the
 * protocol model, and a null photo ends the activity.
 */
package com.tv.aplay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.changhong.dmr.R;
import com.common.utils.BitmapCache;
import com.common.utils.Logger;
import com.common.utils.PhotoUtil;
import com.common.utils.ToastUtils;
import com.zennolia.dmrender.DMRApplication;
import com.tv.aplay.handler.PhotoCallback;
import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.protocol.message.VideoItem;

/**
 * 浏览图片
 */
public class PhotoActivity extends PlayBaseActivity implements PhotoCallback {

	/**
	 * Set together with videoItem by onShowVideo, which then finishes; onStop starts the video
	 * activity only when both are present.
	 */
	private boolean hasVideo = false;
	private VideoItem videoItem;
	/**
	 * Set by onShowAudio; onStop acknowledges it, or closes the audio session when it is null.
	 */
	private AudioItem audioItem;
	ImageView photoOne;

	private ImageView photoTwo;
	private Animation showAnimation;
	private Animation hideAnimation;

	/**
	 * Bitmap currently on screen; onShowPhoto animates it out when the next photo arrives.
	 */
	private Bitmap prevBitmap;
	private Bitmap nextBitmap;
	private RelativeLayout photoLayout;
	private ProgressDialog loadingDialog;
	private Dialog dialog;
	private final int exitDelayMs = 3000;
	/**
	 * The first back press shows a tip and reposts exitResetTask 3000 ms later, replacing any
	 * earlier posting; a press with the count at two or more finishes.
	 */
	int backPressCount = 0;
	private Handler handler = new Handler();
	private Runnable exitResetTask = new ExitResetRunnable(this);
	boolean slideShowPlaying = false;
	private int slideCount = 0;
	private void handleBackPress() {

		backPressCount++;
		if (backPressCount == 1) {

			ToastUtils.makeToast(this, R.string.exit_tip, Toast.LENGTH_SHORT).show();
			handler.removeCallbacks(exitResetTask);
			handler.postDelayed(exitResetTask, exitDelayMs);
		} else if (backPressCount >= 2) {

			finish();
		}

	}
	/**
	 * 加载失败时提示
	 */
	private void showLoadError() {
		ToastUtils.makeToast(this, R.string.load_photo_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);

		photoLayout = (RelativeLayout) findViewById(R.id.layout_photo);
		photoLayout.setBackgroundDrawable(PhotoUtil.loadResourceDrawable(getApplicationContext(),
				R.drawable.setting_bg));
		Logger.debug("PhotoActivity", "11 onCreate" + getTaskId());
		photoOne = (ImageView) findViewById(R.id.photo_one);
		photoTwo = (ImageView) findViewById(R.id.photo_two);
		// Not cancelable, so it stays until onShowPhoto gets a usable bitmap and dismisses it.
		loadingDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading),
				true, false);

		showAnimation = AnimationUtils.loadAnimation(this, R.anim.next_show);

		showAnimation.setAnimationListener(new ShowAnimationListener(this));

		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.prev_disappear);

		hideAnimation.setAnimationListener(new HideAnimationListener(this));
	}

	@Override
	public void onStopPhoto() {
		Logger.debug("PhotoActivity", "11 onStopPhoto");
		finish();
	}

	@Override
	protected void onDestroy() {
		Logger.debug("PhotoActivity", "onDestroy");
		if (photoLayout != null) {

			PhotoUtil.recycleBackground(photoLayout);
			photoLayout.setBackgroundDrawable(null);
			photoLayout = null;
		}
		prevBitmap = null;
		nextBitmap = null;
		// The screenshot kept by the application is recycled and cleared here so it does not
		// outlive the activity.
		Bitmap b = DMRApplication.getInstance().getScreenshot();
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
		DMRApplication.getInstance().setScreenshot(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		
			
		// Back is always consumed here, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPress();
			b = true;
		}
		
		
		return b ? b : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Logger.debug("PhotoActivity", "11 onPause");
		super.onPause();
	}

	@Override
	public void onShowPhoto(Bitmap arg) {
		if (slideShowPlaying) {
			// While a slide show plays, a null photo means it stopped, so the activity finishes
			// instead of showing an error image.
			if(arg == null){
				//收到幻灯片状态消息发生幻灯片停止
				finish();
				return;
			}
			slideCount++;
			Logger.info("PhotoActivity", "dealwithSlideShowResponse onShowSlideShow PLAYSTATE_SLIDESHOW_PLAYING");
			// 已经收到播放的状态,再收到图片表示正在播放中			
			DMRApplication.getInstance().getProtocolModel().updateSlideShow(1007,slideCount);
		}
		Logger.debug("PhotoActivity", "onShowPhoto");
		if (arg != null) {
			Logger.debug("PhotoActivity", "onShowPhoto arg.isRecycled() : " + arg.isRecycled());
		}
		nextBitmap = arg;
		if (nextBitmap == null) {
			// A null photo outside a slide show is replaced by the bundled error image; if that
			// cannot be decoded, only a toast is shown and the screen is unchanged.
			nextBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.load_photo_error);
		}
		if (nextBitmap == null || nextBitmap.isRecycled()) {

			showLoadError();
			return;
		}

		// 关闭加载对话框
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		if (prevBitmap != null) {
			Logger.debug("PhotoActivity", "prevBitmap isRecycled() : " + prevBitmap.isRecycled());
		}
		if (nextBitmap != null) {

			Logger.debug("PhotoActivity", "nextBitmap isRecycled() : " + nextBitmap.isRecycled());
		}
		
		// 隐藏第一张图片执行的动画
		if (prevBitmap == null || prevBitmap.isRecycled() ||photoOne==null) {
			
		}else{
			
			photoOne.setImageBitmap(prevBitmap);
			photoOne.startAnimation(hideAnimation);
		}
		// 显示第二张图片执行的动画
		if (nextBitmap == null || nextBitmap.isRecycled() ||photoTwo==null) {
			
			
		}else{
			
			photoTwo.setImageBitmap(nextBitmap);
			photoTwo.startAnimation(showAnimation);
		}

		// The new bitmap becomes the one animated out on the next call.
		prevBitmap = nextBitmap;
	}

	@Override
	protected void onResume() {

		Logger.debug("PhotoActivity", "11 onResume");

		super.onResume();

	}

	@Override
	protected void onStart() {
		Logger.debug("PhotoActivity", "11 onStart");
		DMRApplication.getInstance().getMainHandler().setPhotoCallback(this);
		// The screenshot saved in onStop is shown again, so a restarted activity opens with the
		// last frame; with none yet, the loading dialog stays until a photo arrives.
		if (DMRApplication.getInstance().getScreenshot() != null) {
			onShowPhoto(DMRApplication.getInstance().getScreenshot());
		}
		super.onStart();

	}

	@Override
	protected void onStop() {
		Logger.debug("PhotoActivity", "11 onStop");
		DMRApplication.getInstance().getMainHandler().setPhotoCallback(null);
		Bitmap b = DMRApplication.getInstance().getScreenshot();
		if (b != null && !b.isRecycled()) {
			// 当前显示的图片不释放
			if (b != prevBitmap) {
				
				b.recycle();
			}
		}
		DMRApplication.getInstance().setScreenshot(nextBitmap);
		
		super.onStop();
		// Cleared after the screenshot is saved so the next onShowPhoto has nothing to animate
		// out.
		prevBitmap = null;
		if(audioItem!=null){			
			DMRApplication.getInstance().getMainHandler().acknowledgeAudio(audioItem);
			audioItem = null;
		}else{
			DMRApplication.getInstance().getProtocolModel().closeAudioSession("");
		}
		if(hasVideo&&videoItem!=null){
			DMRApplication.getInstance().getMainHandler().startVideoActivity(videoItem);
			hasVideo = false;
			videoItem = null;
		}else{
			// With no video to hand on, play state 1006 is set and then 1005, in that order.
			DMRApplication.getInstance().getProtocolModel().setPlayState(1006);
			DMRApplication.getInstance().getProtocolModel().setPlayState(1005);			
		}
		if(dialog!=null){
			dialog.cancel();
		}
		BitmapCache.getInstance().clear();
		// Slide-show state is reset, so a restarted activity waits for a new "playing" state
		// before counting again.
		slideShowPlaying = false;
		slideCount = 0;
		
	}

	@Override
	public void onShowAudio(AudioItem audio) {
		Logger.debug("PhotoActivity", "onShowAudio==");
		audioItem= audio;
		finish();
	}

	@Override
	public void onShowVideo(VideoItem item) {
		Logger.debug("PhotoActivity", "onShowVideo==");
		hasVideo = true;
		videoItem = item;
		finish();
	}
	@Override
	public void onSlideShowState(String state) {
		Logger.info("PhotoActivity", "dealwithSlideShowResponse photoactivity "+ state);
		// Only "playing" and "stopped" act; any other state string is ignored apart from the log
		// line.
		if (state.equals("playing")) {
			slideCount = 0;
			slideShowPlaying = true;
			DMRApplication.getInstance().getProtocolModel().setPlayState(8388810);
		}else if (state.equals("stopped")) {
			slideShowPlaying = false;
			DMRApplication.getInstance().getProtocolModel().setPlayState(1008);
		}
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		
		
	}

}
