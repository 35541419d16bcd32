/*
 * Queries a cloud upgrade service for this app's newest version and turns the JSON reply into an
 * Item. The request names the app by a package name chosen from DMRApplication's umengChannel and
 * is sent with 4 second timeouts and gzip accepted. Any network, HTTP or JSON problem ends in a
 * null return. The network I/O blocks on the caller's thread.
 */
package com.common.utils;

import com.zennolia.dmrender.DMRApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpDataProvider {
	private static HttpDataProvider instance;

	private HttpDataProvider() {
	}

	/**
	 * Created lazily on the first call; later calls return the same object.
	 */
	public static HttpDataProvider getInstance() {
		if (instance == null) {
			instance = new HttpDataProvider();
		}

		return instance;
	}

	public Item fetchUpgradeInfo() {
		Item upgradeInfo = null;
		JSONObject result = null;

		String reqUrl = null;
		// ch_tv uses the base package name as appName. Any other channel is appended after a dot,
		// so ch_box gives the base name followed by .ch_box, which is what the final branch builds
		// too.
		if (DMRApplication.getInstance().umengChannel
				.equals("ch_tv")) {
			reqUrl = "http://cloud.example/cloud/services?appKey=YOUR_APP_KEY&method=ch.app.query.upgradeInfo&v=1&id=0&format=json&param={\"appName\":\"com.changhong.dmr\"}";
		} else if (DMRApplication.getInstance().umengChannel
				.equals("ch_box")) {
			reqUrl = "http://cloud.example/cloud/services?appKey=YOUR_APP_KEY&method=ch.app.query.upgradeInfo&v=1&id=0&format=json&param={\"appName\":\"com.changhong.dmr.ch_box\"}";
		}else if (DMRApplication.getInstance().umengChannel
				.equals("ch_common")) {
			reqUrl = "http://cloud.example/cloud/services?appKey=YOUR_APP_KEY&method=ch.app.query.upgradeInfo&v=1&id=0&format=json&param={\"appName\":\"com.changhong.dmr.ch_common\"}";
		} else {
			reqUrl = "http://cloud.example/cloud/services?appKey=YOUR_APP_KEY&method=ch.app.query.upgradeInfo&v=1&id=0&format=json&param={\"appName\":\"com.changhong.dmr."
					+ DMRApplication.getInstance().umengChannel + "\"}";
		}

		Logger.debug("HttpDataProvider", "url:" + reqUrl);
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			URL url = new URL(reqUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			conn.setRequestProperty("Accept-Encoding", "gzip");

			int response = conn.getResponseCode();

			// Any status other than 200 leaves result null, so the method returns null.
			if (response == HttpURLConnection.HTTP_OK) {
				// The body is decompressed only when the server reports gzip encoding.
				if ("gzip".equals(conn.getContentEncoding())) {
					in = new GZIPInputStream(conn.getInputStream());
				} else {
					in = conn.getInputStream();
				}

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];

				while (true) {
					int count = in.read(buf);
					if (count == -1)
						break;

					buffer.write(buf, 0, count);
				}

				// The whole body is buffered and decoded as UTF-8 before parsing.
				result = new JSONObject(buffer.toString("utf-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		try {
			// A state of 0 marks success; version, url and forceUpgrade are then copied into the
			// Item's code, label and enabled fields.
			if (result != null && result.getInt("state") == 0) {
				JSONObject upgrade = result.getJSONObject("appUpgrade");
				if (upgrade != null) {
					upgradeInfo = new Item();
					upgradeInfo.setCode(upgrade.getInt("version"));
					upgradeInfo.setLabel(upgrade.getString("url"));
					upgradeInfo.setEnabled(upgrade.getBoolean("forceUpgrade"));

					return upgradeInfo;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached on any failure or non-zero state.
		return null;
	}
}
