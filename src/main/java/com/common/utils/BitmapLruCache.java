/*
 * Counts each cache entry by its bitmap's byte count in kilobytes, matching the KB budget that
 * BitmapCache passes in.
 */
package com.common.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class BitmapLruCache extends LruCache<String, Bitmap> {
	final BitmapCache owner;
	BitmapLruCache(BitmapCache owner, int maxSize) {
        super(maxSize);
        this.owner = owner;
    }
    @Override
    protected int sizeOf(String key, Bitmap value) {
        return getBitmapSize(key, value);
    }
    
    /**
     * 计算Bitmap大小，单位为KB
     */
    protected int getBitmapSize(String key, Bitmap bitmap) {
        // Integer division rounds down, so a bitmap under 1024 bytes costs 0 and never counts
        // against the limit.
        return (bitmap.getByteCount()) / 1024;
    }
}
