/*
 * Fills the activity's photoBitmapOne on a background thread, either from the shared bitmap cache
 * or by decoding and scaling the URL. It sends message 12 after each change so the player handler
 * swaps the bitmap into the photo views. If the field is still null at the end, an error drawable
 * takes its place.
 */
package com.zennolia.dmrender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.changhong.dmr.R;
import com.common.utils.BitmapCache;
import com.common.utils.PhotoUtil;

class CoverLoaderThread extends Thread {

    private final String url;
    final RenderPlayerActivity activity;

    CoverLoaderThread(RenderPlayerActivity playeractivity, String s) {
    	this.activity = playeractivity;
        url = s;
    }

    public void run() {
        activity.photoBitmapOne = null;
        // A cache miss decodes at most 1280 by 720 and posts once. It posts again only if
        // rotateBitmap returned a new bitmap. The final result is cached under the URL, so a later
        // load of the same URL skips decoding.
        if (BitmapCache.getInstance().getBitmap(url) == null) {
            activity.photoBitmapOne = PhotoUtil.loadScaledPhoto(url, 1280, 720, false);
            activity.playerHandler.sendEmptyMessage(12);
            Bitmap bitmap = activity.rotateBitmap(url, activity.photoBitmapOne);
            if (bitmap != null) {
                activity.photoBitmapOne = bitmap;
                activity.playerHandler.sendEmptyMessage(12);
            }
            if (activity.photoBitmapOne != null)
                BitmapCache.getInstance().putBitmap(url, activity.photoBitmapOne);
        } else {
            activity.photoBitmapOne = BitmapCache.getInstance().getBitmap(url);
            activity.playerHandler.sendEmptyMessage(12);
        }
        // This runs after either branch, so a failed decode still ends with a visible bitmap and
        // one more message 12.
        if (activity.photoBitmapOne == null) {
            activity.photoBitmapOne = BitmapFactory.decodeResource(activity.getResources(), R.drawable.load_photo_error);
            activity.playerHandler.sendEmptyMessage(12);
        }
    }
}
