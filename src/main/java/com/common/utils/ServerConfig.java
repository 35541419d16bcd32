/*
 * Holds the receiver's feature switches, boot setting and device name, loaded from a private
 * SharedPreferences file when the singleton is first built. The boot switch is mirrored into a
 * per-package system setting. Setters write through the shared editor and commit at once. The
 * device name lives either in system settings or in the preferences, depending on
 * useSystemSettings.
 */
package com.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class ServerConfig {
	private SharedPreferences prefs = null;
	/**
	 * initPrefs must run first because loadConfig reads prefs and writes through editor.
	 */
	private ServerConfig(Context context) {
		initPrefs(context);
		loadConfig(context);
	}

	private static ServerConfig instance = null;
	/**
	 * Only the first caller's context is used for loading; later contexts are ignored.
	 */
	public static ServerConfig getInstance(Context context) {
		if (instance == null) {
			instance = new ServerConfig(context);
		}
		return instance;
	}
	
	//为 true 时设备名读写系统设置，否则读写本地配置
	public static boolean useSystemSettings = true;
	
	private boolean startServerEnabled;
	private boolean airPlayEnabled;
	private boolean airTuneEnabled;
	private boolean dlnaEnabled;
	private boolean bootConfig;
	private int locale = 0;
	private String password;
	private String nickname;
	
	public void setNickname(String shortHostName) {
		// Stored with a fixed "SmartTV" prefix, so "@23" becomes "SmartTV@23". It always goes to
		// the preferences, whatever useSystemSettings says.
		nickname = "SmartTV" + shortHostName;
		editor.putString("NICKNAME", nickname);
		editor.commit();
	}
	
	public void setStartServerEnabled(boolean enabled) {
		this.startServerEnabled = enabled;
		editor.putBoolean("STARTSERVER", startServerEnabled);
		editor.commit();
	}
	
	public boolean getStartServerEnabled() {
		return startServerEnabled;
	}
	
	public boolean getAirPlayEnabled() {
		return airPlayEnabled;
	}
	
	public boolean getAirTuneEnabled() {
		return airTuneEnabled;
	}
	
	public void setDeviceName(Context context, String name) {
		this.nickname = name;
		if (useSystemSettings) {		
			Settings.System.putString(context.getContentResolver(), "user_device_name", name);
			context.sendBroadcast(new Intent("com.google.android.tv.intent.action.USER_DEVICE_NAME_UPDATED"));
		} else {
			editor.putString("NICKNAME", nickname);
			editor.commit();
		}
	}
	
	private String readDeviceName(Context context) {
		String deviceName = "SmartTV";
		
		if (useSystemSettings) {
			deviceName = Settings.System.getString(context.getContentResolver(), "user_device_name");
			if (deviceName == null || deviceName.length() <= 0) {
				deviceName = "SmartTV";
			}
		} else {
			deviceName = prefs.getString("NICKNAME", "SmartTV");	
		}
		
		return deviceName;
	}
	
	/**
	 * Re-reads the name from its store. When that differs from the cached nickname, it caches the
	 * new value and returns true.
	 */
	public boolean deviceNameChanged(Context context) {
		boolean deviceNameChanged = false;
		if (!readDeviceName(context).equals(nickname)) {
			deviceNameChanged = true;
			nickname = readDeviceName(context);
		}
		
		return deviceNameChanged;
	}
	
	public boolean getDlnaEnabled() {
		return dlnaEnabled;
	}
	
	public boolean getBootConfig() {
		return bootConfig;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	/**
	 * This field initializer runs before the constructor body wherever it is declared, so the
	 * assignment made in initPrefs is not overwritten.
	 */
	SharedPreferences.Editor editor = null;
	private void initPrefs(Context context) {
		prefs = context.getSharedPreferences("com.changhong.dmr.config", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	private boolean isCn5502Build() {
		String displayName = Build.DISPLAY;
		return TextUtils.isEmpty(displayName) ? false : displayName.trim().contains("CN5502ICS");
	}
	
	private void loadConfig(Context context) {
		airPlayEnabled = prefs.getBoolean("AIRPLAY", true);
		airTuneEnabled = prefs.getBoolean("AIRTUNE", true);
		dlnaEnabled = prefs.getBoolean("DLNA", true);
		startServerEnabled = prefs.getBoolean("STARTSERVER", true);
		// Only builds matching this tag default the boot setting to off; all others default to on.
		if (isCn5502Build()) {
			bootConfig =  prefs.getBoolean("BOOTCONFIG", false);
		} else {
			bootConfig =  prefs.getBoolean("BOOTCONFIG", true);
		}
		locale = prefs.getInt("LOCALE", 0);
		nickname = readDeviceName(context);
		password = prefs.getString("PASSWORD", "");

		// The local boot setting is pushed to system settings only on the first load. Once
		// CHBOOTSET is committed, the system value is read back instead.
		boolean setChBootConfig = prefs.getBoolean("CHBOOTSET", false);
		if (!setChBootConfig) {
			Settings.System.putInt(context.getContentResolver(), "CHBoot." + context.getPackageName(), bootConfig ? 1 : 0);
			editor.putBoolean("CHBOOTSET", true);
			editor.commit();
		}
		
        try {
			// The system value overrides startServerEnabled: 1 turns it on, 0 turns it off, and
			// anything else keeps the preference and logs a warning. If the setting is absent,
			// setBootConfig writes startServerEnabled to both stores, which also replaces
			// bootConfig.
			int tmp = Settings.System.getInt(context.getContentResolver(), "CHBoot." + context.getPackageName());
			if(1 == tmp){
				startServerEnabled = true;
			}else if(tmp == 0){
				startServerEnabled = false;
			}else{
				Logger.warn("CONFIG", "Read System Config Data Type Unknown:" + tmp);
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			Logger.error("CONFIG", "Read System Config Data Type Error");
			setBootConfig(context, startServerEnabled);
		}
	}
	
	/**
	 * Writes the flag to both the preferences and the per-package system setting, so loadConfig
	 * reads the same value back next time.
	 */
	public void setBootConfig(Context context, boolean enabled) {
		this.bootConfig = enabled;
		editor.putBoolean("BOOTCONFIG", this.bootConfig);
		editor.commit();
		
		Settings.System.putInt(context.getContentResolver(), "CHBoot." + context.getPackageName(), this.bootConfig ? 1 : 0);
	}
}
