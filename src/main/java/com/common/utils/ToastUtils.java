/*
 * Builds, but does not show, a centered popup that fades in and holds the toast layout with the
 * text of resId. setDuration is given 1500, and the caller shows the returned PopupItem.
 */
package com.common.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.changhong.dmr.R;
import com.milelia.AnimationType;
import com.milelia.PopupItem;

public class ToastUtils {
	public static PopupItem makeToast(Context context, int resId, int duration) {
		PopupItem popupItem = new PopupItem(context);
		popupItem.setGravity(Gravity.CENTER, 0, 0);
		popupItem.setAnimationType(AnimationType.FADE);

		View content = LayoutInflater.from(context).inflate(
				R.layout.toast, null);
		popupItem.setContentView(context, content);
		popupItem.setDuration(1500);
		TextView text = (TextView) popupItem.getContentView().findViewById(R.id.toast_info);
		text.setText(resId);
		
		return popupItem;
	}
}
