package com.tv.aplay.protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.common.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoUtil {
    /**
     * 缩放图片
     * 
     * @param bitmap 缩放图片
     * @param maxWidth 请求宽度
     * @param maxHeight 请求高度
     */
    public static final Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if (bitmapWidth > maxWidth || bitmapHeight > maxHeight) {
                // Height is assumed non-zero here; a zero height gives an infinite ratio.
                float bitmapAR = (bitmapWidth * 1.0f) / bitmapHeight;
                int distWidth, distHeight;
                if (bitmapWidth >= bitmapHeight) {
                    distWidth = maxWidth;
                    distHeight = (int) (maxWidth / bitmapAR);

                    // An image that overflows the box on the second side is fitted to that side
                    // instead, keeping its aspect ratio.
                    if (distHeight > maxHeight) {
                        distHeight = maxHeight;
                        distWidth = (int) (maxHeight * bitmapAR);
                    }
                } else {
                    distHeight = maxHeight;
                    distWidth = (int) (maxHeight * bitmapAR);

                    if (distWidth > maxWidth) {
                        distWidth = maxWidth;
                        distHeight = (int) (maxWidth / bitmapAR);
                    }
                }
                Logger.debug("PhotoUtil", "========>Dist width:" + distWidth + " \t height:" + distHeight);
                // On OutOfMemoryError the unscaled bitmap is returned instead of failing.
                try {
                    bitmap = Bitmap.createScaledBitmap(bitmap, distWidth, distHeight, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    System.gc();
                    Logger.info("PhotoUtil", "scaleImage OutOfMemoryError e:" + e.getMessage());
                }
            }
        }
        return bitmap;
    }

    /**
     * 解析bitmap
     * 
     * @param inputStream 输入流
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @param option 参数
     */
    public static Bitmap decodeStream(InputStream inputStream, int maxWidth, int maxHeight,
            BitmapFactory.Options option, boolean isScale) {
        // 获取图片
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, option);

        if (bitmap != null) {
            if (isScale) {
                bitmap = scaleBitmap(bitmap, maxWidth, maxHeight);
            }
        } else {
            bitmap = null;
        }

        // 关闭流
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }

    /**
     * 获取原图,防止内存溢出
     * 
     * @param bitmap 压缩图片
     * @param offset 偏移量
     * @param length 长度
     */
    public static Bitmap decodeOriginal(byte[] bitmap, int offset, int length) {
        // The bytes are decoded twice: first for bounds only, then in full with the computed
        // sample size. Each pass needs a fresh stream, because the first pass consumes it.
        try {
            if (bitmap != null) {
                InputStream inputStream = new ByteArrayInputStream(bitmap, offset, length);

                if (inputStream != null) {
                    // 获取宽度,高度
                    BitmapFactory.Options option = readOptions(inputStream);
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // These must match the limits readOptions uses, or the sample size and the
                    // scaling will disagree.
                    final int maxWidth = 1280;
                    final int maxHeight = 720;

                    inputStream = new ByteArrayInputStream(bitmap, offset, length);

                    return decodeStream(inputStream, maxWidth, maxHeight, option, true);
                }
            }
        } catch (OutOfMemoryError e) {
            Logger.info("PhotoUtil", "getOriginalPhoto OutOfMemoryError e:" + e.getMessage());
            System.gc();
        }

        return null;
    }

    /**
     * 获取固定参数
     * 
     * @param inputStream 流
     */
    public static BitmapFactory.Options readOptions(InputStream inputStream) {
        final int maxWidth = 1280;
        final int maxHeight = 720;
        return readBounds(inputStream, maxWidth, maxHeight);
    }

    /**
     * 读取图片尺寸并计算解码采样参数
     */
    public static BitmapFactory.Options readBounds(InputStream inputStream, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = null;
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, option);

        int width = option.outWidth;
        int height = option.outHeight;

        Logger.info("PhotoUtil", "option.outWidth=========" + width);
        Logger.info("PhotoUtil", "option.outHeight=========" + height);

        if (width != -1 && height != -1) {
            options = new BitmapFactory.Options();
            // The sample size uses the smaller of the two ratios, rounded down, so the decoded
            // image still covers the box; scaleBitmap then shrinks the rest. Example: 4000x3000
            // against 1280x720 gives ratios 3.125 and 4.17, so inSampleSize becomes 3 (decoded
            // with 2, the power of two below it, to 2000x1500).
            options.inSampleSize = (int) Math.floor(Math.min(width * 1.0 / maxWidth, height * 1.0 / maxHeight));
            // RGB_565 takes two bytes per pixel, halving memory compared with the default config.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        return options;
    }
}
