/*
 * Android Handler bound to the given Looper: message code 2001 shows the string resource
 * airplay_mirroring_nonsupport as a short toast through ToastUtils, and every other code is
 * ignored.
 */
package com.tv.aplay.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.changhong.dmr.R;
import com.common.utils.ToastUtils;

class ToastHandler extends Handler {
    final AirPlayHttpClient client;

	private final Context context;
    
    ToastHandler(AirPlayHttpClient client, Looper looper, Context context) {
        super(looper);
        this.client = client;
        this.context = context;
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            case 2001: {
				ToastUtils.makeToast(context, R.string.airplay_mirroring_nonsupport,
	    				Toast.LENGTH_SHORT).show();
				break;
			}
            default:
				break;
        }
    }
}
