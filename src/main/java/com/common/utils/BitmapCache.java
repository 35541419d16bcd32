/*
 * Keeps one bitmap cache for the process, keyed by URL. Its budget is a tenth of the heap limit in
 * kilobytes, and BitmapLruCache evicts the least recently used entries by their size.
 */
package com.common.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {
	private static BitmapCache instance = null;
	
	private final int maxCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * Field initializers run in declaration order, so these two must stay above cache. For
	 * example, a 64 MB heap limit gives 65536 KB and a budget of 6553 KB.
	 */
	private final int cacheSize = maxCacheSize / 10;
	
    private LruCache<String, Bitmap> cache = new BitmapLruCache(this, cacheSize);
    
    private BitmapCache() {}
    
    public static BitmapCache getInstance() {
    	if (instance == null) {
    		instance = new BitmapCache();
        }
        return instance;
    }
    
    public Bitmap getBitmap(String url){
        Bitmap bitmap = null;
        if (url == null) {
        	return bitmap;
        }
        
        bitmap = cache.get(url);
        return bitmap;
    }
    
    public void putBitmap(String url, Bitmap bitmap){
        if (url != null && bitmap != null) {
        	Bitmap cachedBitmap = getBitmap(url);
        	// An existing entry for the URL is kept rather than replaced, and this lookup also
        	// marks it as recently used.
        	if (cachedBitmap == null) {
        		cache.put(url, bitmap);
        	}
        }
    }
    
    public void clear() {
    	cache.evictAll();
    }   
}
