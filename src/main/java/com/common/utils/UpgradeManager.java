/*
 * Drives the app's self-upgrade. start runs UpgradeCheckTask on a new thread, and its result comes
 * back through UpgradeHandler to checkUpdate. checkUpdate either reuses an already downloaded APK
 * or downloads one into the private file DMRRender.apk. The downloaded version code and force flag
 * are saved in private preferences, which shouldUpgrade reads later. The context field must be set
 * by start or shouldUpgrade before any method that uses it runs.
 */
package com.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UpgradeManager {
	private static UpgradeManager instance = null;
	Handler handler;
	Context context;
	Item versionInfo;
	
	private boolean forceUpgrade = false;
	private boolean pendingNotify = false;
	UpgradeStateListener stateListener;
	HttpDataProvider dataProvider;
	boolean checking = false;
	
	/**
	 * The no-argument UpgradeHandler constructor binds to the calling thread's Looper, so the
	 * first getInstance call must come from a thread that has one, such as the main thread.
	 */
	public UpgradeManager() {
		handler =  new UpgradeHandler(this);
		dataProvider =  HttpDataProvider.getInstance();
	}
	
	public static UpgradeManager getInstance() {
		if (instance == null) {
			instance = new UpgradeManager();
		}
		return instance;
	}
	
	public boolean getChecking() {
		return checking;
	}
	
	public void start(Context context) {
		this.context = context;
		checking = true;
		checkInBackground();
	}
	
	public void checkInBackground() {
		new Thread(new UpgradeCheckTask(this)).start();
	}
	
	public Item getVersionInfo() {
		return versionInfo;
	}
	
	/**
	 * Reached only through what 0, which UpgradeCheckTask sends only when versionInfo is non-null.
	 */
	public void checkUpdate() {
		versionInfo = getVersionInfo();
		if (isNewerVersion(context, versionInfo)) {
			// 同版本的安装包已下载过，直接通知，不再重新下载
			if (getSavedVersionCode(context) == versionInfo.getCode() && isApkDownloaded()) {
				setForceUpgrade(true);
				setPendingNotify(true);
				// The listener receives the force flag saved in preferences, not the forceUpgrade
				// field. With no listener registered nothing is notified, but checking is still
				// cleared.
				if (getPendingNotify() && stateListener != null) {
					stateListener.onStateChanged(getSavedForceUpgrade(context));
				}
				checking = false;
			} else {
				// When the download ends, UpgradeResultHandler saves the result and posts what 2,
				// which clears checking.
				downloadApk(versionInfo.getLabel(), context, new UpgradeResultHandler(this, versionInfo));
			}
		} else {
			checking = false;
		}
	}
	
	public synchronized boolean getForceUpgrade() {
		return forceUpgrade;
	}
	
	/**
	 * Returns -1 when nothing has been saved yet.
	 */
	public int getSavedVersionCode(Context context) {
		SharedPreferences config = context.getSharedPreferences("com.zennolia.upgradeconfig", Context.MODE_PRIVATE);
		return config.getInt("version_code", -1);
	}
	
	public boolean getSavedForceUpgrade(Context context) {
		SharedPreferences config = context.getSharedPreferences("com.zennolia.upgradeconfig", Context.MODE_PRIVATE);
		return config.getBoolean("force_upgrade", false);
	}
	
	public synchronized void setForceUpgrade(boolean forceUpgrade) {
		this.forceUpgrade = forceUpgrade;
	}
	
	public boolean getPendingNotify() {
		return pendingNotify;
	}
	
	public void setPendingNotify(boolean pendingNotify) {
		this.pendingNotify = pendingNotify;
	}
	
	/**
	 * True only when the saved version code is above the installed one, the saved force flag is
	 * set and the APK file exists. For example, installed 5, saved 6, force true and file present
	 * gives true. A failed package lookup gives false.
	 */
	public boolean shouldUpgrade(Context context) {
		boolean upgrade = false;
		this.context = context;
		PackageManager pm = context.getPackageManager();
		try {
			int currentVersionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
			int savedVersionCode = getSavedVersionCode(context);
			upgrade = (savedVersionCode > currentVersionCode && getSavedForceUpgrade(context) && isApkDownloaded());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return upgrade;
	}
	
	/**
	 * Compares the server's code with the installed versionCode; versionInfo must be non-null. A
	 * failed package lookup gives false.
	 */
	public boolean isNewerVersion(Context context, Item versionInfo) {
		boolean newer = false;
		PackageManager pm = context.getPackageManager();
		try {
			int currentVersionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
			if (versionInfo.getCode() > currentVersionCode) {
				newer = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return newer;
	}

	/**
	 * Commits both values together; UpgradeResultHandler writes 0 and false here after a failed
	 * download.
	 */
	public void saveConfig(Context context, int updateVersion, boolean forceUpgrade) {
		SharedPreferences config = context.getSharedPreferences("com.zennolia.upgradeconfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();		
		editor.putInt("version_code", updateVersion);
		editor.putBoolean("force_upgrade", forceUpgrade);
		editor.commit();
	}
	
	public void setStateListener(UpgradeStateListener stateListener) {
		this.stateListener = stateListener;
	}
	
	public UpgradeStateListener getStateListener() {
		return stateListener;
	}

	public void downloadApk(String url, Context context, UpgradeCallback callback) {
		try {
			URL u = new URL(url);
			// MODE_PRIVATE replaces any earlier file with this name. A bad URL or a file that
			// cannot be opened reports onFailure at once, on the calling thread.
			FileOutputStream downloadOut =  context.openFileOutput("DMRRender.apk", Context.MODE_PRIVATE);
			DownloadThread downloader = new DownloadThread(u, downloadOut);
			// ApkDownloadListener changes the file's permissions before it passes success on to
			// callback.
			downloader.setListener(new ApkDownloadListener(this, callback));
			downloader.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			callback.onFailure();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callback.onFailure();
		}
	}
	
	public boolean isApkDownloaded() {
		File file = context.getFileStreamPath("DMRRender.apk");
		return file.exists();
	}
	
	public void deleteApk() {
		File file = context.getFileStreamPath("DMRRender.apk");
		if (file.exists()) {
			file.delete();
		}
	}
	
	public void installApk() {
		// Points the package installer at the private file made readable by ApkDownloadListener.
		// FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity.
		Uri uri = Uri.fromFile(context.getFileStreamPath("DMRRender.apk"));
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(install);
	}
}
