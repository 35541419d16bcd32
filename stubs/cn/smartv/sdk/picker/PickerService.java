/*
 * Stand-in for the play-report (picker) SDK: logs each reported play (see PickerContext).
 */
package cn.smartv.sdk.picker;

import android.util.Log;

public class PickerService {
	private static final PickerService instance = new PickerService();

	public static PickerService getInstance() {
		return instance;
	}

	public void playMedia(String resource, Event.ResourceType type) {
		Log.i("PickerService", "playMedia " + type + " " + resource);
	}

	public void shutDown() {
		Log.i("PickerService", "shutDown");
	}
}
