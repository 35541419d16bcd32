/*
 * Loads images from http(s) addresses or local file paths into Bitmaps sized for a target screen.
 * Each loader opens the source through openInputStream and reads its bounds via
 * computeSampleOptions, or derives a sample size from the renderer held by RenderService. Because
 * reading the bounds consumes the stream, the loader reopens it before handing it to decodeBitmap.
 * decodeBitmap reads all bytes, decodes them, can center-crop the result with cropCenter, and
 * closes the stream. Out-of-memory failures are logged, usually yield null, and call the optional
 * Callback's onComplete.
 */
package com.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import com.zennolia.service.RenderService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 作用：图片工具类
 */
public class PhotoUtil {

    /**
     * Scales the largest centered region of the source that has the target's aspect ratio onto a
     * new dw x dh RGB_565 bitmap, then recycles the source, so callers must not use the passed
     * bitmap afterwards. The cross-multiplied test compares aspect ratios without division. A
     * 1000x500 source into 200x200 gives 100000 < 200000, so it keeps the full height and takes
     * width 500 at left 250. A 1000x1000 source into 400x200 fails the test and takes height 500
     * at top 250.
     */
    public static Bitmap cropCenter(Bitmap bitmap, int dw, int dh) {
        final int sw = bitmap.getWidth();
        final int sh = bitmap.getHeight();

        final int swCenter = sw / 2;
        final int shCenter = sh / 2;

        int left, top, width, height;
        float scale;

        if (dw * sh < dh * sw) {
            width = dw * sh / dh;
            // The clamps keep the crop window's start between 0 and the last position where the
            // window still fits inside the source.
            left = Math.max(0, Math.min(swCenter - width / 2, sw - width));
            top = 0;
            height = sh;
            scale = dh / (float) sh;
        } else {
            height = dh * sw / dw;
            top = Math.max(0, Math.min(shCenter - height / 2, sh - height));
            left = 0;
            width = sw;
            scale = dw / (float) sw;
        }

        final Bitmap cropped = Bitmap.createBitmap(dw, dh, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(cropped);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawColor(0x0);
        // The source window is stretched over the whole target with filtering, so the output is
        // exactly dw x dh whatever the window size.
        canvas.drawBitmap(bitmap, new Rect(left, top, left + width, top + height),
                new Rect(0, 0, dw, dh), paint);
        bitmap.recycle();
        return cropped;
    }

    /**
     * Reads the whole stream into memory and decodes it. With withOpt the caller's option is used
     * and may be null; otherwise fixed settings apply, and width and height are used only for the
     * crop when scale is true. Returns null for a null stream, an undecodable image or any
     * Exception, and closes a non-null stream in every case.
     */
    public static Bitmap decodeBitmap(InputStream is, int width, int height,
                                      BitmapFactory.Options option, boolean scale, boolean withOpt) {
        Bitmap bitmap = null;
        if (null != is) {
            try {
                Bitmap srcBm;
                if (withOpt) {
                    byte[] data = PhotoUtil.readAllBytes(is);
                    if (data != null)
                        srcBm = BitmapFactory.decodeByteArray(data, 0, data.length, option);
                    else
                        srcBm = null;
                } else {
                    byte[] data = PhotoUtil.readAllBytes(is);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    // inSampleSize 2 halves each dimension, so for example a 1920x1080 image
                    // decodes to 960x540.
                    opt.inSampleSize = 2;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;
                    srcBm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                }
                if (srcBm != null) {
                    if (scale) {
                        bitmap = PhotoUtil.cropCenter(srcBm, width, height);
                    } else {
                        bitmap = srcBm;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("PhotoUtil", "getBitmap error : " + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Opens the source twice, once to read its bounds and once for the decode, because reading the
     * bounds consumes the stream. The decode runs with scale true, so any result is center-cropped
     * to exactly screenWidth x screenHeight.
     */
    public static Bitmap loadOriginalPhoto(String url, int screenWidth,
                                           int screenHeight, Callback callback) {
        Bitmap bitmap = null;
        try {
            if (url != null) {
                InputStream sampleIs = openInputStream(url);
                if (sampleIs != null) {
                    BitmapFactory.Options option = computeSampleOptions(sampleIs, screenWidth, screenHeight);
                    try {
                        sampleIs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sampleIs = openInputStream(url);
                    bitmap = decodeBitmap(sampleIs, screenWidth, screenHeight, option, true, false);
                }
            }
        } catch (OutOfMemoryError e) {
            // decodeBitmap catches Exception but not Error, so an OutOfMemoryError from decoding
            // or cropping lands here and null is returned.
            Logger.error("PhotoUtil", "getOriginalPhoto OutOfMemoryError e:" + e.getMessage());
            if (callback != null)
                callback.onComplete();
        }
        return bitmap;
    }

    /**
     * Gets a sampled bitmap and, only if it exceeds the screen in either dimension, resizes it so
     * the longer side matches the screen and the other follows the aspect ratio. For example,
     * 3000x1000 on 1920x1080 gives raw 3.0 and 1920x640, while 1000x3000 gives 360x1080. The last
     * argument is passed on as loadSampledPhoto's isMax, so true skips the renderer-based sample
     * size.
     */
    public final static Bitmap loadScaledPhoto(String url,
                                               int screenWidth, int screenHeight, boolean isPreferRGB888) {
        Bitmap bitmap = loadSampledPhoto(url, null,
                screenWidth, screenHeight, isPreferRGB888);
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w > screenWidth || h > screenHeight) {
                float raw = w * 1.0f / h;
                int tmpWidth, tmpHeight;
                if (w >= h) {
                    tmpWidth = screenWidth;
                    tmpHeight = (int) (tmpWidth / raw);
                    // Capping keeps the result within the screen but changes the aspect ratio. For
                    // example, 2000x1900 on 1920x1000 becomes 1920x1000 rather than 1920x1824.
                    if (tmpHeight > screenHeight) {
                        tmpHeight = screenHeight;
                    }
                } else {
                    tmpHeight = screenHeight;
                    tmpWidth = (int) (tmpHeight * raw);
                    if (tmpWidth > screenWidth) {
                        tmpWidth = screenWidth;
                    }
                }
                Logger.debug("PhotoUtil",
                        "========>Dist width:" + tmpWidth + " \t height:" + tmpHeight);
                // If the resize runs out of memory, the sampled, unscaled bitmap is returned
                // instead.
                try {
                    bitmap = Bitmap.createScaledBitmap(bitmap, tmpWidth, tmpHeight, true);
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
     * Decodes without cropping, because scale is false. The sample size comes from the renderer
     * resolution when isMax is false and the renderer reports a positive width and height;
     * otherwise it comes from the image's own bounds. Only .bmp and .tiff sources are decoded with
     * that option; other extensions use decodeBitmap's fixed half-size RGB_565 settings.
     */
    public static Bitmap loadSampledPhoto(String url, Callback callback,
                                          int screenWidth, int screenHeight, boolean isMax) {
        Bitmap bitmap = null;
        try {
            if (url != null) {
                Logger.debug("PhotoUtil", url);
                InputStream sampleIs = openInputStream(url);
                if (sampleIs != null) {
                    BitmapFactory.Options option;
                    /*
                     * 未要求最大分辨率、renderer不为空且其返回的宽高均大于零时，
                     * 按renderer的分辨率计算采样率
                     */
                    if (!isMax &&
                            RenderService.dlnaRenderer != null &&
                            RenderService.dlnaRenderer.getResolution()[0] > 0 &&
                            RenderService.dlnaRenderer.getResolution()[1] > 0) {
                        option = new BitmapFactory.Options();
                        // A renderer reporting 1920x1080 with a 960x540 screen gives min(2.0, 2.0)
                        // = 2. The image's own size plays no part here, and the stream is left
                        // unread, so it needs no reopening.
                        option.inSampleSize = (int) Math.ceil(Math.min(
                                (double) RenderService.dlnaRenderer.getResolution()[0] / (double) screenWidth,
                                (double) RenderService.dlnaRenderer.getResolution()[1] / (double) screenHeight));
                        option.inPreferredConfig = Bitmap.Config.RGB_565;
                    } else {
                        // Reading the bounds consumes the stream, so it is closed and opened again
                        // before the real decode; the option may come back null.
                        option = computeSampleOptions(sampleIs, screenWidth, screenHeight);
                        try {
                            sampleIs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        sampleIs = openInputStream(url);
                    }
                    String fileExt = DeviceUtils.getFileExtension(url);
                    boolean WithOpt = ".bmp".equals(fileExt) || ".tiff".equals(fileExt);
                    bitmap = decodeBitmap(sampleIs, screenWidth, screenHeight, option, false, WithOpt);
                }
            }
        } catch (OutOfMemoryError e) {
            Logger.error("PhotoUtil", "getOriginalPhoto OutOfMemoryError e:" + e.getMessage());
            if (callback != null)
                callback.onComplete();
        }
        return bitmap;

    }

    /**
     * Decodes only the dimensions, then returns fresh options whose inSampleSize is the smaller of
     * the two source-to-screen ratios rounded up. It returns null when either bound reads as -1,
     * meaning the bounds could not be read. For 4000x3000 on 1920x1080, min(2.08, 2.78) rounds up
     * to 3, and an image smaller than the screen gives 1. The stream is not closed here.
     */
    public static BitmapFactory.Options computeSampleOptions(InputStream sampleIs,
                                                             int screenWidth, int screenHeight) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(sampleIs, null, option);
        final int width = option.outWidth;
        final int height = option.outHeight;
        Logger.info("PhotoUtil", "option.outWidth=========" + width);
        Logger.info("PhotoUtil", "option.outHeight=========" + height);
        if (!(width == -1 || height == -1)) {
            // A new Options object is needed because the bounds-only one still has
            // inJustDecodeBounds set and would decode no pixels.
            option = new BitmapFactory.Options();
            option.inSampleSize = (int) Math.ceil(Math.min((double) width
                            / (double) screenWidth,
                    (double) height / (double) screenHeight));
            option.inPreferredConfig = Bitmap.Config.RGB_565;
        } else
            option = null;
        return option;
    }

    /**
     * Decodes a drawable resource at half width and height and wraps it with the context's
     * resources; returns null if decoding fails or runs out of memory.
     */
    public static BitmapDrawable loadResourceDrawable(Context context, int resourceId) {
        Bitmap bitmap = null;
        BitmapDrawable bitmapDrawable = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 2;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, opt);
        } catch (OutOfMemoryError e) {
            Log.e("getSDCardImageBitmapByUrl", "OutOfMemoryError");
            System.gc();
            bitmap = null;
            System.runFinalization();
        }

        if (null != bitmap && !bitmap.isRecycled()) {
            bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        }
        return bitmapDrawable;
    }

    /**
     * 打开网络地址或本地文件的图片输入流
     *
     * @param url 图片地址
     *
     * @return 输入流，打开失败时为null
     */
    public static InputStream openInputStream(String url) {
        FilterInputStream stream = null;
        if (isUrl(url)) {
            URL imageUrl;
            try {
                imageUrl = new URL(url);
                stream = new FullSkipInputStream(((URL) imageUrl).openStream());
            } catch (MalformedURLException e) {
                Logger.error("PhotoUtil", "MalformedURLException url:" + url + ",error:" + e.getMessage());
            } catch (IOException e) {
                Logger.error("PhotoUtil", "IOException url:" + url + ",error:" + e.getMessage());
            }
        } else {
            File file = new File(url);
            // A missing file returns null without logging anything.
            if (file.exists()) {
                try {
                    stream = new BufferedInputStream(new FileInputStream(url), 8 * 1024);
                } catch (FileNotFoundException e) {
                    Logger.error("PhotoUtil", "FileNotFoundException url:" + url + ",error:" + e.getMessage());
                }
            }
        }
        return stream;
    }

    /**
     * 回收控件的背景图片
     *
     * @param view 背景为BitmapDrawable的控件
     */
    public static void recycleBackground(View view) {
        // The background must be a BitmapDrawable or null, since any other drawable makes this
        // cast throw. The callback is cleared before recycling so the drawable no longer refers to
        // the view, and the view must not draw this background afterwards.
        BitmapDrawable bd = (BitmapDrawable) view.getBackground();
        if (bd != null) {
            bd.setCallback(null);
            bd.getBitmap().recycle();
        }
    }

    /**
     * Copies the stream in 1 KB chunks until end of stream and closes it. An empty stream yields
     * an empty array, and callers cannot reuse the stream afterwards.
     */
    public static byte[] readAllBytes(final InputStream input) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = input.read(b)) != -1) {
            os.write(b, 0, n);
        }
        os.close();
        input.close();
        return os.toByteArray();
    }

    /**
     * Matches the scheme anywhere in the string, not only at the start. A null url throws here, so
     * loadOriginalPhoto and loadSampledPhoto check for null before getting this far.
     */
    public static boolean isUrl(String url) {
        if (url.contains("http://") || url.contains("https://")) {
            return true;
        }
        return false;
    }
}
