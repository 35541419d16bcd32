/*
 * Stand-in for the play-report (picker) SDK, which cannot be had here: it keeps what it is given
 * and logs it; nothing is sent anywhere.
 */
package cn.smartv.sdk.picker.context;

import android.content.Context;
import android.util.Log;


public class PickerContext {
	private static final PickerContext instance = new PickerContext();
	private Device device;
	private AppInfo appInfo;

	public static PickerContext getInstance() {
		return instance;
	}

	public void init(Context context, Device device, AppInfo appInfo) {
		this.device = device;
		this.appInfo = appInfo;
		Log.i("PickerContext", "init device=" + device + " app=" + appInfo);
	}
}
