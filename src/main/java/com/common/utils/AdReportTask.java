/*
 * Sends one GET to an ad report URL on a worker thread and logs the status code. On HTTP 200 it
 * reads the response body to its end, unzipping it when the server reports gzip encoding. Failures
 * are only printed, and the finally block releases the stream and the connection.
 */
package com.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

class AdReportTask implements Runnable {
	final AdDownloader loader;
	private final String reportUrl;
	
	AdReportTask(AdDownloader loader, String reportUrl) {
		this.loader = loader;
		this.reportUrl = reportUrl;
	}
	
	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(reportUrl).openConnection();
			// Both timeouts are 2000 ms, so a stalled server ends the report after about two
			// seconds per phase instead of holding the thread.
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			Logger.debug("AdDownloader", "reportAd code:" + conn.getResponseCode());
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String contentEncoding = conn.getContentEncoding();
				if ("gzip".equals(contentEncoding)) {
					in = new GZIPInputStream(conn.getInputStream());
				} else {
					in = conn.getInputStream();
				}			          
				byte[] buffer = new byte[1024];
				StringBuffer jsonStringBuffer = new StringBuffer();
				while (true) {
					int length = in.read(buffer);
					if (length == -1) {
						break;
					}
					jsonStringBuffer.append(new String(buffer, 0, length, "utf-8"));
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					// Close errors are swallowed so that disconnect still runs.
					in.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
