/*
 * Base for the app's activities: it keeps the window's screen on, and holds a dim wake lock from
 * onResume to onPause. It scales every content view from a 1280x720 layout to the real display and
 * turns selected key codes into overridable hooks. onCreate registers a shutdown broadcast
 * receiver that onDestroy unregisters, so the two must stay paired. While the activity is resumed,
 * its handler is handed to RenderService, and onPause takes it back.
 */
package com.zennolia.dmrender;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.common.utils.ViewScaler;
import com.zennolia.service.RenderService;

/**
 * 应用Activity基类
 *
 * @see android.app.Activity
 */
public abstract class BaseActivity extends Activity {
	// 屏幕适配
	private static float widthScale = 0.0f;
	/**
	 * Both factors are static, so the first setContentView in the process computes them and every
	 * later activity reuses them; 0 means not computed yet.
	 */
	private static float heightScale = 0.0f;
	// Application
	public DMRApplication app = null;

	/**
	 * 屏幕常亮相关 
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy; unregistering a receiver that was
	 * never registered throws IllegalArgumentException.
	 */
	protected BroadcastReceiver shutdownReceiver = new ShutdownReceiver(this);
	
	public Handler handler = new BaseMessageHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DMRApplication) getApplication();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("STR_CHiQ_SHUTDOWN");
		registerReceiver(shutdownReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(shutdownReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A hook returning true consumes the key; false falls through to Activity's default
		// handling, for example Back finishing the activity.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (handleMenuKey()) {
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (handleDownKey()) {
				return true;
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			if (handleBackKey()) {
				return true;
			}
			break;
		// Raw key codes with no KeyEvent constant used here; their hooks default to false like the
		// others.
		case 4113:
			if (handleKey4113()) {
				return true;
			}
			break;
		case 4114:
			if (handleKey4114()) {
				return true;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every hook defaults to false, so subclasses override only the keys they handle.
	 */
	protected boolean handleMenuKey() {
		return false;
	}

	protected boolean handleDownKey() {
		return false;
	}

	private void initScreenScale() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Example: a 1920x1080 display gives widthScale 1920/1280 = 1.5 and heightScale 1080/720 =
		// 1.5.
		widthScale = dm.widthPixels / 1280f;
		heightScale = dm.heightPixels / 720f;
		Log.i("BaseActivity", "initScreenScale:widthPixels=" + dm.widthPixels
				+ "  widthScale=" + widthScale);
		Log.i("BaseActivity", "initScreenScale:heightPixels=" + dm.heightPixels
				+ "  heightScale=" + heightScale);
	}
	
	protected boolean handleKey4114() {
		return false;
	}
	
	protected boolean handleKey4113() {
		return false;
	}

	protected boolean handleBackKey() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		RenderService.setHandler(handler);
		acquireWakeLock();
	}
	
	@Override
	protected void onPause() {
		RenderService.clearHandler();
		super.onPause();
		releaseWakeLock();
	}

	/**
	 * Activity消息处理
	 */
	protected abstract void handleMessage(Message msg);

	@Override
	public void setContentView(int resId) {
		// Inflates without a parent and goes through setContentView(View), so inflated layouts get
		// the same scaling.
		setContentView(View.inflate(this, resId, null));
	}

	@Override
	public void setContentView(View view) {
		if (widthScale == 0.0f) {
			initScreenScale();
		}
		// The tree is scaled before it is attached, so the first layout pass already uses the
		// scaled sizes.
		ViewScaler.scaleViewTree(view, widthScale, heightScale);
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (widthScale == 0.0f) {
			initScreenScale();
		}
		ViewScaler.scaleViewTree(view, widthScale, heightScale);
		// The explicit params are scaled too, so their sizes match the scaled tree.
		ViewScaler.scaleLayoutParams(params, widthScale, heightScale);
		super.setContentView(view, params);
	}
	
	
	/**
	 * get wakeLock 
	 * 防止设备休眠, 进入待机状态 
	 * see also: releaseWakeLock();
	 */
	private void acquireWakeLock() {
		// The null check keeps repeated onResume calls from stacking locks; only one is held at a
		// time.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed. ON_AFTER_RELEASE makes
			// the screen stay on a little longer after release. The tag is the concrete subclass
			// name.
			wakeLock = pm.newWakeLock(
					PowerManager.ON_AFTER_RELEASE
							| PowerManager.SCREEN_DIM_WAKE_LOCK,
					getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	/** release wakeLock */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			// Cleared so the next onResume creates and acquires a fresh lock.
			wakeLock = null;
		}
	}

}
