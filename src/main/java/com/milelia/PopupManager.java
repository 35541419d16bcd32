/*
 * A lazily created singleton Handler that shows popup items through each item's WindowManager and
 * removes them after a delay. display dismisses any current item that still reports showing, then
 * showItem adds the new view and posts a delayed dismiss message that carries the item.
 * handleMessage later removes that view only if the item still reports showing. The shared
 * currentItem field links these calls. The handler runs on the looper of whichever thread first
 * calls getInstance.
 */
package com.milelia;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

public class PopupManager extends Handler {
	private static PopupManager instance = null;

	private PopupItem currentItem;

	private PopupManager() {
		super();
	}

	/**
	 * Synchronized so that two threads calling this for the first time cannot create two
	 * instances.
	 */
	protected synchronized static PopupManager getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new PopupManager();
			return instance;
		}
	}

	/**
	 * The item travels in message.obj so that handleMessage knows which popup to dismiss.
	 */
	private void scheduleMessage(PopupItem item, int type, long timeout) {
		Message message = this.obtainMessage(type);
		message.obj = item;
		this.sendMessageDelayed(message, timeout);
	}

	private void showItem(PopupItem item) {
		WindowManager wmr = item.getWindowManager();
		View view = item.getView();
		WindowManager.LayoutParams params = item.getLayoutParams();

		if (wmr != null) {
			// With no current popup on screen the view is added directly; the dismiss message fires
			// 500 ms after the item's duration, so a 2000 ms item is removed at 2500 ms.
			if (currentItem == null || !currentItem.isShowing()) {
				wmr.addView(view, params);
				// 5395284 is the dismiss message
				this.scheduleMessage(item, 5395284,
						item.getDuration() + 500);
			} else {
				View currView = currentItem.getView();
				// If the new item reuses the view that is already current, none of these branches
				// runs, so nothing is re-added or rescheduled.
				if (currView != null && view != null && (currView != view)) {
					if (currView.isShown()) {
						// This cancels every pending dismiss message, whatever item it carries,
						// before the old view is taken off the window.
						this.removeMessages(5395284);
						wmr.removeView(currView);
					}

					wmr.addView(view, params);
					this.scheduleMessage(item, 5395284,
							item.getDuration() + 500);
				} else if (currView == null && view != null) {
					wmr.addView(view, params);
					this.scheduleMessage(item, 5395284,
							item.getDuration() + 500);
				}

			}
		}
	}

	public synchronized void display(PopupItem item) {
		// Dismissing first fires the old item's listener before the replacement is shown.
		if (currentItem != null && currentItem.isShowing()) {
			this.removeMessages(5395284);
			dismiss(currentItem);
		}

		showItem(item);
		currentItem = item;
	}

	protected synchronized void dismiss(PopupItem item) {
		WindowManager wmr = item.getWindowManager();
		View view = item.getView();

		if (wmr != null) {
			wmr.removeView(view);
			// onDismissed is called only when a listener is set; without one, the view is removed
			// silently.
			if (item.getDismissListener() != null) {
				item.getDismissListener().onDismiss(item.getView());
				item.onDismissed();
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		PopupItem item = (PopupItem) msg.obj;
		switch (msg.what) {
		case 5395284:
			// Skips items that display or showItem already took down before the timer fired.
			if (item.isShowing()) {
				dismiss(item);
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
