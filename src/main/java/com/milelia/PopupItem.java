/*
 * Holds one popup's view, how long it stays and its window layout, and hands itself to the
 * PopupManager singleton on show(); the manager then works through the getters for the window
 * manager, view and layout params. getContentView and getView return the same view.
 */
package com.milelia;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * A notice shown in its own window for a while; PopupManager adds and removes the window.
 */
public class PopupItem {
	private final WindowManager windowManager;
	private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	private View contentView;
	private int duration;
	private AnimationType animationType = AnimationType.FADE;
	private DismissListener dismissListener;

	public PopupItem(Context context) {
		// The window manager comes from the application context; the passed context itself is not
		// stored.
		windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// A system alert window is drawn above other apps' windows, which on Android requires the
		// overlay permission.
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// The popup never takes focus or touches, so keys and touches go to whatever window lies
		// underneath.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = android.R.style.Animation_Toast;
	}

	/**
	 * x and y offset the window from the edge that gravity picks.
	 */
	public void setGravity(int gravity, int xOffset, int yOffset) {
		layoutParams.gravity = gravity;
		layoutParams.x = xOffset;
		layoutParams.y = yOffset;
	}

	public void setAnimationType(AnimationType type) {
		animationType = type;
	}

	public void setContentView(Context context, View view) {
		contentView = view;
	}

	public View getContentView() {
		return contentView;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public void show() {
		PopupManager.getInstance().display(this);
	}

	public WindowManager getWindowManager() {
		return windowManager;
	}

	public View getView() {
		return contentView;
	}

	public WindowManager.LayoutParams getLayoutParams() {
		return layoutParams;
	}

	public boolean isShowing() {
		// True only while the view has a parent, that is while it is added to a window; false when
		// no view is set.
		return contentView != null && contentView.getParent() != null;
	}

	public DismissListener getDismissListener() {
		return dismissListener;
	}

	public void onDismissed() {
		// Afterwards getDismissListener returns null.
		dismissListener = null;
	}
}
