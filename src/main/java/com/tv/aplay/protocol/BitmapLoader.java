/*
 * Decodes an image from part of a byte array through PhotoUtil.decodeOriginal, and returns null
 * for a null array.
 */
package com.tv.aplay.protocol;

import android.graphics.Bitmap;

public class BitmapLoader {
    /**
     * @param bytes
     * @param offset
     * @param length
     */
    public static Bitmap decodeBytes(byte[] bytes, int offset, int length) {
        if (bytes != null) {
            return PhotoUtil.decodeOriginal(bytes, offset, length);
        } else
            return null;
    }

}
