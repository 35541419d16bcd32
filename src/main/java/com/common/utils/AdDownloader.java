/*
 * Fetches ad metadata over HTTP, downloads the ad's picture or animated GIF, and hands the filled
 * entry to the UI side. fetchAdInfo builds a query URL from the ad id, the application's channel
 * field and the device id. It reads a possibly gzip-compressed JSON reply and copies its fields
 * into an AdEntry. loadImageAndNotify and loadGifAndNotify then add the picture and picType and
 * post the entry to uiHandler as message 1; isImage, isGif and isVideo classify a source URL by
 * its extension. requestAd and reportAd run their work on new threads through AdLoadTask and
 * AdReportTask.
 */
package com.common.utils;

import android.graphics.Movie;
import android.os.Handler;
import android.os.Message;

import com.zennolia.dmrender.DMRApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDownloader {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static AdDownloader instance = null;

    /**
     * Target of the what=1 messages that carry a fully loaded AdEntry.
     */
    Handler uiHandler = new AdLoaderHandler(this);
    Handler handler;
    /**
     * Target picture size passed to the image loader; setSize replaces both values only when each
     * is positive.
     */
    private int width = 1280;
    private int height = 720;

    /**
     * Set by requestAd before a load thread starts; while it is true, further requestAd calls do
     * nothing.
     */
    boolean requesting = false;

    public static AdDownloader getInstance() {
        if (instance == null) {
            instance = new AdDownloader();
        }
        return instance;
    }

    /**
     * Returns the response body wrapped in FullSkipInputStream, or null for any status other than
     * 200 or on any exception. Uses 3-second connect and read timeouts.
     */
    public static InputStream openUrlStream(String srcUrl) {
        InputStream is = null;
        try {
            URL url = new URL(srcUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            int code = conn.getResponseCode();
            if (code == 200) {
                is = conn.getInputStream();
                is = new FullSkipInputStream(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns all bytes, or null if reading throws;
     * ins is closed in every case.
     */
    private static byte[] readStream(InputStream ins) {
        byte[] bs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = ins.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, len);
            }
            bs = baos.toByteArray();
            baos.close();
        } catch (Exception e) {

        } finally {
            try {
                ins.close();
            } catch (IOException e) {
            }
        }
        return bs;
    }

    /**
     * Returns null when the request fails, the status isn't 200, the body isn't valid JSON, or any
     * expected field is missing.
     */
    AdEntry fetchAdInfo(int adId) {
        String adUrl = "";
        // The channel picks dc_type: ch_tv gives 1, ch_box gives 2, ch_common gives 6, and any
        // other channel gives 6 with the channel string itself sent as dc_brand.
        if (DMRApplication.getInstance().umengChannel.equals("ch_tv")) {
            adUrl = "http://ad.examplevendor.example/adinterface/index?adpid=" + adId +
                    "&dc_type=1&dc_scene=2&dc_brand=examplevendor";
        }
        else if (DMRApplication.getInstance().umengChannel.equals("ch_box")) {
            adUrl = "http://ad.examplevendor.example/adinterface/index?adpid=" + adId +
                    "&dc_type=2&dc_scene=2&dc_brand=examplevendor";
        }
        else if (DMRApplication.getInstance().umengChannel.equals("ch_common")) {
            adUrl = "http://ad.examplevendor.example/adinterface/index?adpid=" + adId +
                    "&dc_type=6&dc_scene=2&dc_brand=examplevendor";
        }
        else {
            adUrl = "http://ad.examplevendor.example/adinterface/index?adpid=" + adId +
                    "&dc_type=6&dc_scene=2&dc_brand=" + DMRApplication.getInstance().umengChannel;
        }
        // The device id is appended only when it is non-null and non-empty.
        if (DMRApplication.deviceId != null && DMRApplication.deviceId.length() > 0) {
            adUrl += ("&dc_mac=" + DMRApplication.deviceId);
        }

        Logger.debug("AdDownloader", "getAdInfo:" + adUrl);
        JSONObject ad = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL(adUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Two-second timeouts here, shorter than the three seconds openUrlStream uses for the
            // media download.
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            int code = conn.getResponseCode();
            if (code == 200) {
                // The body is unzipped only when the server labels it gzip; otherwise the raw
                // bytes are read.
                if ("gzip".equals(conn.getContentEncoding())) {
                    is = new GZIPInputStream(conn.getInputStream());
                } else {
                    is = conn.getInputStream();
                }
                byte[] buffer = new byte[1024];
                int off = 0;
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                while ((off = is.read(buffer)) != -1) {
                    sb.write(buffer, 0, off);
                }
                // The whole body is buffered first, then decoded as UTF-8 and parsed in one step.
                ad = new JSONObject(sb.toString("utf-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Stream and connection are released whether or not reading succeeded; ad keeps the
            // parsed object if there is one.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        AdEntry entry = null;
        if (ad != null) {
            try {
                entry = new AdEntry();
                entry.adType = adId;
                JSONArray murl = ad.getJSONArray("murl");
                // Only the first element of murl is used; an empty or missing array throws, and
                // the entry becomes null.
                JSONObject mu = murl.getJSONObject(0);
                entry.sourceUrl = mu.getString("source");
                entry.clickUrl = ad.getString("clickurl");
                entry.intro = ad.getString("ad_intro");
                entry.reportUrl = ad.getString("logurl");
                entry.thirdPartyReportUrl = ad.getString("monitor_url");
            } catch (JSONException e) {
                entry = null;
                e.printStackTrace();
            } catch (NullPointerException e) {
                entry = null;
                e.printStackTrace();
            } catch (Exception e) {
                entry = null;
                e.printStackTrace();
            }
        }
        return entry;
    }

    /**
     * Sets picType to 1 before loading, even if the load then fails. On success it posts the entry
     * to uiHandler and returns true; with no bitmap it returns false and posts nothing.
     */
    boolean loadImageAndNotify(AdEntry entry) {
        boolean ret = true;
        entry.picType = 1;
        // 优先从缓存中取，避免重复下载
        entry.bitmap = BitmapCache.getInstance().getBitmap(entry.sourceUrl);
        if (entry.bitmap == null) {
            // Loads at the current width and height (1280x720 unless setSize changed them); only a
            // successful load is stored in the cache.
            entry.bitmap = PhotoUtil.loadScaledPhoto(entry.sourceUrl, width, height, true);
            if (entry.bitmap != null) {
                BitmapCache.getInstance().putBitmap(entry.sourceUrl, entry.bitmap);
            }
        }
        if (entry.bitmap != null) {
            Message msg = uiHandler.obtainMessage();
            msg.what = 1;
            msg.obj = entry;
            uiHandler.sendMessage(msg);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * The test is a case-insensitive suffix check on the whole URL, so a URL such as pic.JPG
     * matches, but pic.jpg?x=1 does not.
     */
    final boolean isImage(String url) {
        Logger.debug("AdDownloader", "isImage:" + url);
        return url != null && (
                url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".jpeg") ||
                        url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".bmp")
        );
    }

    final boolean isGif(String url) {
        return url != null && url.toLowerCase().endsWith(".gif");
    }

    final boolean isVideo(String url) {
        return url != null && (
                url.toLowerCase().endsWith(".ts") || url.toLowerCase().endsWith(".avi") ||
                        url.toLowerCase().endsWith(".mp4") || url.toLowerCase().endsWith(".rmvb") ||
                        url.toLowerCase().endsWith(".rm")
        );
    }

    /**
     * The flag is set before the thread starts, so a second call while it is still true starts no
     * second task.
     */
    public void requestAd(int adId) {
        Logger.debug("AdDownloader", "requestAd:" + adId);
        if (!requesting) {
            requesting = true;
            new Thread(new AdLoadTask(this, adId)).start();
        }
    }

    public void setSize(int w, int h) {
        Logger.debug("AdDownloader", "w:" + w + " h:" + h);
        if (w > 0 && h > 0) {
            width = w;
            height = h;
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Downloads the whole GIF into memory and decodes it as a Movie. Out-of-memory and other
     * errors are printed and end as a false return. On success it sets picType to 2 and posts
     * message 1.
     */
    public boolean loadGifAndNotify(AdEntry entry) {
        boolean ret = true;
        try {
            if (entry.sourceUrl != null) {
                InputStream ins = AdDownloader.openUrlStream(entry.sourceUrl);
                if (ins != null) {
                    byte[] bs = readStream(ins);
                    if (bs != null) {
                        entry.gifData = Movie.decodeByteArray(bs, 0, bs.length);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing Movie, or one with zero height, counts as a failed decode.
        if (entry.gifData != null && entry.gifData.height() > 0) {
            entry.picType = 2;
            Message msg = uiHandler.obtainMessage();
            msg.what = 1;
            msg.obj = entry;
            uiHandler.sendMessage(msg);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Null or empty URLs are ignored; any other URL is sent from a new thread through
     * AdReportTask.
     */
    public void reportAd(String reportUrl) {
        if (reportUrl != null && reportUrl.length() != 0) {
            Logger.debug("AdDownloader", "reportAd:" + reportUrl);
            new Thread(new AdReportTask(this, reportUrl)).start();
        }
    }
}
