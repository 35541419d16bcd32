/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it records
 * the stack trace in a size-capped log file, may show a system overlay offering restart or exit,
 * and then ends the process. init must run first, because it stores the context, the previous
 * default handler and the window service that the other methods use. uncaughtException hands the
 * work to a CrashSaveThread, which calls saveCrashLog and showErrorView. The overlay's buttons
 * come back to onClick, which routes to restartApp or exitApp, while CrashSaveThread and
 * ExitCheckRunnable read the package-visible flags logEnabled, errorViewEnabled and
 * errorViewShowing.
 */
package com.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

import com.changhong.dmr.R;
import com.zennolia.dmrender.DMRApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 未捕获异常处理
 */
public class CrashHandler implements View.OnClickListener,
		java.lang.Thread.UncaughtExceptionHandler {
	/**
	 * Built eagerly; getInstance returns this one object, so every init call reconfigures the same
	 * handler.
	 */
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Milliseconds the overlay stays up before ExitCheckRunnable hides it and exits; read by
	 * CrashSaveThread.
	 */
	static int restartDelay = 10000;
	/**
	 * Limit that trimLogFile checks against the existing file size plus the entry about to be
	 * written.
	 */
	private int maxLogSizeKb = 256;
	/**
	 * Resolved with getFileStreamPath, so the log sits in the app's private files directory.
	 */
	private String logFileName = "crash.log";
	Context context;
	boolean logEnabled = true;
	boolean errorViewEnabled = false;
	private boolean silent = true;
	private boolean delegateToDefault = false;
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private WindowManager.LayoutParams layoutParams;
	private ViewManager windowManager;
	private View errorView;
	/**
	 * Keeps showErrorView from adding the overlay twice and hideErrorView from removing it when it
	 * is not attached.
	 */
	boolean errorViewShowing = false;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * When the existing file plus newLogSize reaches maxLogSizeKb in whole KB (e.g. 250 KB plus 7
	 * KB gives 257, which is at least 256), the file is rewritten keeping only the lines after the
	 * first blank line at or past its midpoint, which drops roughly the older half.
	 */
	private void trimLogFile(File logFile, long newLogSize) {
		if (logFile.exists()) {
			try {
				List<String> logLineList = new ArrayList<String>();

				RandomAccessFile raf = new RandomAccessFile(logFile, "rw");

				String line;
				int count = 0;
				long logFileSizeKB = (raf.length() + newLogSize) / 1024;

				if (logFileSizeKB >= maxLogSizeKb) {
					Log.d("CrashHandler", "log file size:"
							+ raf.length()/1024 + "kb need resize log file!");

					while ((line = raf.readLine()) != null) {
						logLineList.add(line);
						count++;
					}
					raf.close();

					File tmpFile = new File(logFile.getAbsolutePath() + ".tmp");

					if (!tmpFile.exists()) {
						tmpFile.createNewFile();
					}

					StringBuffer sb = new StringBuffer();

					// Moving forward from the midpoint to a blank line makes the kept text start
					// at an entry boundary; each entry ends in a blank line because the stack
					// trace already ends with a line break before appendLog adds another.
					int halfLines = count / 2;

					int index = halfLines;

					while (!"".equals(logLineList.get(index))) {
						index++;
					}

					for (int i = index + 1; i < count; i++) {
						String currLine = logLineList.get(i);
						sb.append(currLine).append("\n");
					}

					BufferedWriter bf = new BufferedWriter(new FileWriter(
							tmpFile));
					bf.write(sb.toString());
					bf.flush();
					bf.close();

					// The trimmed text is written to a .tmp file first, which then replaces the
					// log by delete and rename.
					String logFileName = logFile.getAbsolutePath();
					logFile.delete();
					tmpFile.renameTo(new File(logFileName));
					Log.d("CrashHandler", "--->resize log file finish !");
				} else {
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each entry is a timestamp, a dashed separator, a newline, then the error text plus one more
	 * newline.
	 */
	private void appendLog(File logFile, String error) throws IOException {
		String date = dateFormat.format(new Date());

		String buffer = date
				+ "----------------------------\n"
				+ error + "\n";

		if (!logFile.exists()) {
			logFile.createNewFile();
		}

		// Trimming runs before the file is opened for appending, because it may delete and replace
		// the file.
		trimLogFile(logFile, buffer.getBytes().length);

		RandomAccessFile raf = new RandomAccessFile(new File(
				logFile.getAbsolutePath()), "rw");
		long fileLength = raf.length();
		Log.d("CrashHandler", "log file size: " + fileLength + "byte !");

		// Seeking to the current length turns the write into an append.
		raf.seek(fileLength);
		raf.write(buffer.getBytes());
		raf.close();
		Log.d("CrashHandler", "write crash log finish !");
	}

	/**
	 * The log is saved on a separate CrashSaveThread while the crashing thread carries on in
	 * uncaughtException.
	 */
	private boolean saveCrashAsync(Throwable ex) {
		new CrashSaveThread(this, ex).start();
		return true;
	}

	final void saveCrashLog(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		// printStackTrace already includes the cause chain, and the loop then prints each cause's
		// full trace again after it.
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = stringWriter.toString();
		sb.append(result);

		try {
			// Uses the context set by init; a failure here or in appendLog is caught and only
			// logged.
			File logFile = context.getFileStreamPath(logFileName);

			if (!logFile.exists()) {
				logFile.createNewFile();
			}

			Log.d("CrashHandler", "crash log path -->"
					+ logFile.getAbsolutePath());
			appendLog(logFile, sb.toString());

		} catch (Exception e) {
			Log.e("CrashHandler", "error for save crash log " + e.getMessage());
		}

	}

	final void hideErrorView() {
		if (errorViewShowing && errorView != null) {
			windowManager.removeView(errorView);
			errorViewShowing = false;
		}
	}

	final void showErrorView() {
		if (!errorViewShowing) {
			// The view and its layout params are built once and reused on later shows.
			if (errorView == null) {
				errorView = LayoutInflater.from(context).inflate(
						R.layout.app_error_view, null);
				layoutParams = new WindowManager.LayoutParams();
				// TYPE_SYSTEM_ALERT puts the view in its own window above other windows, so it can
				// appear without an activity.
				layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				layoutParams.flags = WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING;
				layoutParams.format = PixelFormat.RGBA_8888;
				layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				layoutParams.gravity = Gravity.CENTER_VERTICAL;
			}

			// Listeners are set on every show, and both buttons route to onClick.
			View btnRestart = errorView.findViewById(R.id.btn_restart);
			btnRestart.setOnClickListener(this);
			View btnExit = errorView.findViewById(R.id.btn_exit);
			btnExit.setOnClickListener(this);
			// Giving the exit button focus makes it the default target of key input.
			btnExit.setFocusableInTouchMode(true);
			btnExit.requestFocus();

			windowManager.addView(errorView, layoutParams);
			errorViewShowing = true;
		}
	}

	/**
	 * Ends the process three ways in turn: killProcess on its own pid, killBackgroundProcesses for
	 * the package, then System.exit.
	 */
	final void exitApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
		// 调用系统注销进程
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		manager.killBackgroundProcesses(context.getPackageName());

		System.exit(0);
	}

	private void restartApp() {
		// RestartRunnable schedules the relaunch and kills the process from a new thread.
		new Thread(new RestartRunnable(this)).start();
	}

	public void init(Context context) {
		this.context = context;

		// The previous default handler is kept so that uncaughtException can delegate to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);

		// showErrorView and hideErrorView need this, so they fail if init was not called first.
		windowManager = (ViewManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	public void onClick(View v) {
		// Both buttons hide the overlay first, so its window is removed before the process ends.
		switch (v.getId()) {
		case R.id.btn_restart:
			hideErrorView();
			restartApp();
			break;
		case R.id.btn_exit:
			hideErrorView();
			exitApp();
		}
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (ex != null) {
			// Only when silent is false and delegation is on does the crash go straight to the
			// previous handler without being saved.
			if (!silent && delegateToDefault && defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			} else {
				// 第一步，将崩溃的状态做一个标记
				DMRApplication.markInitialized(context);
				saveCrashAsync(ex);

				if (delegateToDefault && defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				} else {
					// With no overlay, the 3 second sleep gives CrashSaveThread time to write the
					// log before exitApp ends the process. With the overlay enabled the method
					// returns, and the buttons or the restartDelay timeout decide how the app
					// ends.
					if (!errorViewEnabled) {
						try {
							Thread.sleep(3000L);
						} catch (InterruptedException e) {
							// do nothing
						}
						exitApp();
					}
				}
			}
		}
	}
}
