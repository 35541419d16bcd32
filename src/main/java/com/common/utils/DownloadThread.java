/*
 * Copies the body of a URL into a caller-supplied file stream in 1 KB chunks, with 4 second
 * connect and read timeouts, then reports onSuccess or onFailure to an optional listener. The
 * callback runs on this download thread, and the finally block closes the output stream, so the
 * caller must not reuse it.
 */
package com.common.utils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadThread extends Thread {
	private FileOutputStream output;
	private URL url;
	private DownloadListener listener;
	
	public DownloadThread(URL url, FileOutputStream out) {
		this.url = url;
		this.output = out;
	}
	
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		BufferedInputStream reader = null;
		try {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			reader = new BufferedInputStream(connection.getInputStream());
			
			while (true) {
				int count = reader.read(buffer);
				if (count == -1) {
					break;
				}
				output.write(buffer, 0, count);
			}
			
			output.flush();
			
			if (listener != null) {
				listener.onSuccess();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure();
			}
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
