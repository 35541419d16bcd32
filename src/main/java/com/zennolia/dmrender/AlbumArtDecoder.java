/*
 * Loads album art on a worker thread and hands the result to the activity's player handler as
 * message 11, where a null bitmap is shown as the default album image.
 */
package com.zennolia.dmrender;

import android.graphics.Bitmap;
import android.os.Message;

import com.common.utils.PhotoUtil;

class AlbumArtDecoder implements Runnable {

    final RenderPlayerActivity activity;
    private final String albumUrl;

    AlbumArtDecoder(RenderPlayerActivity playeractivity, String s) {
        activity = playeractivity;
        albumUrl = s;
    }

    public void run() {
        Bitmap bitmap = null;
        // A null or empty URL skips loading, so message 11 still goes out, carrying null. Screens
        // exactly 1080 pixels tall request 468 by 469; every other height requests 312 by 313.
        if (albumUrl != null && albumUrl.length() > 0)
            if (activity.displayMetrics.heightPixels == 1080)
                bitmap = PhotoUtil.loadOriginalPhoto(albumUrl, 468, 469, null);
            else
                bitmap = PhotoUtil.loadOriginalPhoto(albumUrl, 312, 313, null);
       
        Message msg = Message.obtain(activity.playerHandler, 11, bitmap);
        activity.playerHandler.sendMessage(msg);
    }
}
