package com.tv.aplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennolia.dmrender.BaseActivity;

/** The system's device name changed: 1008 makes the screen show the new one. */
class DeviceNameReceiver extends BroadcastReceiver {
	private final BaseActivity activity;

	DeviceNameReceiver(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored. The screen's handler applies the new name when it gets
		// 1008.
		if ("com.google.android.tv.intent.action.USER_DEVICE_NAME_UPDATED".equals(intent.getAction())) {
			activity.handler.sendEmptyMessage(1008);
		}
	}
}
