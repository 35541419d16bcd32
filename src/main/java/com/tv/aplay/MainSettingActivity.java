/*
 * Drives a TV settings screen that shows the device name, render-service state and app version,
 * lets the user restart the service and, on builds whose display string holds a fixed marker,
 * toggle start-on-boot. Clicks go to enterNameEdit, toggleStartup or releaseWakeLock. While a name
 * is being edited, dispatchKeyEvent saves it on center/enter and arms handleBackKey on back. A
 * restart shows an overlay, sets restarting so every key is swallowed, and arms a one-shot timer
 * that handleMessage cancels when message 1002 arrives. onResume handles upgrade state only once
 * until the next onStop.
 */
package com.tv.aplay;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.changhong.dmr.R;
import com.common.utils.DeviceUtils;
import com.common.utils.ToastUtils;
import com.common.utils.UpgradeManager;
import com.common.utils.UpgradeStateListener;
import com.zennolia.dmrender.BaseActivity;
import com.zennolia.dmrender.DMRApplication;
import com.zennolia.service.RenderService;
import com.zennolia.service.ServiceState;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设置界面
 */
@SuppressLint("NewApi")
public class MainSettingActivity extends BaseActivity implements View.OnClickListener, 
		UpgradeStateListener {
	/**
	 * Shows the current name; onPause copies its text into the activity's intent for onResume to
	 * restore.
	 */
	TextView deviceName;
	private TextView deviceState;
	private TextView deviceStateDes;	
	
	private LinearLayout devNameLayout;
	private RelativeLayout devNameItem;
	EditText devNameEdit;
	private Button restartButton;
	
	private LinearLayout bootServicesLayout;
	private RelativeLayout bootServicesItem;
	private TextView bootServicesState;
	
	FrameLayout restartingLayout;
	
	/**
	 * True from the start of a restart until message 1002 or 1006 clears it; while true
	 * dispatchKeyEvent drops every key.
	 */
	private boolean restarting = false;
	
	/**
	 * Guards the upgrade block in onResume; onStop sets it back to false.
	 */
	private boolean resumed = false;
	
	private BroadcastReceiver nameReceiver;
	
	
	/**
	 * Set only when onResume registered this activity as the upgrade listener, so onPause clears
	 * the listener only in that case.
	 */
	private boolean pendingServiceName = false;
	
	/**
	 * 重启超时的定时器
	 */
	private Timer timer;
	/**
	 * 定时任务
	 */
	private TimerTask timerTask;
	/**
	 * 重启超时时间（毫秒）
	 */
	private static final int DELAY = 90 * 1000;
	
	/**
	 * Set by dispatchKeyEvent when back arrives during editing; handleBackKey needs it together
	 * with editingName.
	 */
	boolean backPendingExit = false;
	boolean editingName = false;
	
	/**
	 * 判断字符是否为中文
	 * 
	 * @param c
	 * @return 是中文返回true
	 */
	private boolean isChineseChar(char c) {
		// Characters from 0x4E00 up to 0x9FA5 count as Chinese.
		if (c < 0x4E00 || c > 0x9FA5) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 判断字符串中是否含有特殊字符
	 * 
	 * @param str
	 * @return false 表示不包含特殊字符
	 */
	@SuppressLint("UseValueOf")
	private boolean containsSpecialChar(String str) {
		String regex = "[`~!#$%^&*()+=|{}':;',\\[\\].<>/?~！#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		return matcher.find();
	}
	
	/**
	 * 判断字符串中是否合法
	 * 
	 * @param str
	 * @return 合法返回 true
	 */
	final boolean isValidName(String str, boolean isEmail) {
		// The whole string must match, so a string that also holds other characters fails. In the
		// email form every part is optional, so the empty string passes.
		String regex = isEmail ? "[a-z0-9A-Z\u4e00-\u9fa5]*@*[a-z0-9A-Z\u4e00-\u9fa5]*"
				: "[a-z0-9A-Z\u4e00-\u9fa5]+";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}
	
	/**
	 * 判断名称长度，中文最大为10个字符或数字，否则为16个字母或数字
	 * 
	 * @param name 名称
	 * @return 合法返回true
	 */
	final boolean isNameLengthValid(String name) {
		// Limit is 16 characters, or 10 once any character is Chinese, counted by string length;
		// e.g. an 11-character name with one Chinese character fails, a 16-character Latin name
		// passes.
		int maxLength = 16;
		int len = name.length();
		int chineseNum = 0;
		int otherNum = 0;
		for (int i = 0; i < len; i++) {
			if (isChineseChar(name.charAt(i))) {
				chineseNum++;
			} else {
				otherNum++;
			}
		}
		
		if (chineseNum != 0) {
			maxLength -= 6;
		}
		
		return len > maxLength ? false : true;
	}
	
	/**
	 * 显示设备名称，并按机型设置各设置项的可见性
	 */
	private void initScreenScale() {
		// Prefers the system setting, falls back to the stored nickname; both branches keep the
		// name row hidden.
		String devName = Settings.System.getString(getContentResolver(),
				"user_device_name");
		Log.d("MainActivity", "Settings.System.getString devName=" + devName);
		if (devName != null && devName.length() > 0) {
			deviceName.setText(devName);
			devNameLayout.setVisibility(View.INVISIBLE);
			devNameItem.setVisibility(View.INVISIBLE);
		} else {
			devName = app.getServerConfig().getNickname();
			deviceName.setText(devName);
			devNameLayout.setVisibility(View.INVISIBLE);
			devNameItem.setVisibility(View.INVISIBLE);
		}

		// Only the matching build shows the start-on-boot row; the name row stays hidden either
		// way.
		if (isCustomDevice()) {
			
			bootServicesLayout.setVisibility(View.VISIBLE);
			bootServicesItem.setVisibility(View.VISIBLE);
			devNameLayout.setVisibility(View.INVISIBLE);
			devNameItem.setVisibility(View.INVISIBLE);
		} else {
			bootServicesLayout.setVisibility(View.INVISIBLE);
			bootServicesItem.setVisibility(View.INVISIBLE);
		}
	}
			
	/**
	 * Starts a fresh thread running WakeLockTask on each call, and onResume calls it on every
	 * resume.
	 */
	private void acquireWakeLock() {

		new Thread(new WakeLockTask(this)).start();
	}

	private void releaseWakeLock() {

			// A restart is refused with a toast while the service is still starting or when no
			// network is available.
			if(ServiceState.STARTING ==RenderService.getState()){
				ToastUtils.makeToast(MainSettingActivity.this,
						R.string.detect_tip, Toast.LENGTH_SHORT).show();
				return;
			}
			if(!DeviceUtils.isNetworkAvailable(MainSettingActivity.this)){
				ToastUtils.makeToast(MainSettingActivity.this,
						R.string.network_off, Toast.LENGTH_SHORT).show();
				return;
			}
			restartingLayout.setVisibility(View.VISIBLE);
			restarting = true;
			app.startRestartThread();
			// The old timeout is cancelled first because scheduleRestartTimeout reuses any
			// existing timer and task, and a task already scheduled cannot be scheduled again.
			cancelRestartTimeout();
			scheduleRestartTimeout();
		
	}

	private void enterNameEdit(){
		devNameEdit.setFocusable(true);
		devNameEdit.setBackgroundResource(R.color.white);
		devNameEdit.requestFocus();
		devNameItem.setBackgroundResource(R.drawable.setitem_bg_foucs);
		editingName = true;
		// Puts the cursor after the last character so typing appends.
		String nameString = devNameEdit.getText().toString();
		if (nameString.length() > 0) {
			devNameEdit.setSelection(nameString.length());
		}
	}

	private void saveDeviceName(){
		String now = devNameEdit.getText().toString().trim();
		// Nothing happens when the trimmed text equals the stored nickname.
		if (!app.getServerConfig().getNickname().equals(now)) {
			// Only letters, digits and Chinese characters pass, so a name with an inner space such
			// as "Living Room" is rejected and the field is reset to the nickname.
			if (isValidName(now, false) && !("").equals(now)) {
				if (!isNameLengthValid(now)) {
					devNameEdit.setText(app.getServerConfig().getNickname());
					ToastUtils.makeToast(MainSettingActivity.this,
							R.string.setting_server_name_size_error,
							Toast.LENGTH_SHORT).show();
				}else {
					app.getServerConfig().setDeviceName(getApplicationContext(),now);
					deviceName.setText(now);
					ToastUtils.makeToast(MainSettingActivity.this,
							R.string.service_name_modify, Toast.LENGTH_SHORT).show();

				}
			} else {
				devNameEdit.setText(app.getServerConfig().getNickname());
				ToastUtils.makeToast(MainSettingActivity.this,
						R.string.setting_server_name_illegal,
						Toast.LENGTH_SHORT).show();
				
			}
		}
	}

	/**
	 * Leaving edit mode this way drops any typed text by restoring the stored nickname.
	 */
	private void exitNameEdit(){
		if (devNameEdit != null) {
			devNameEdit.setText(app.getServerConfig().getNickname());
			devNameEdit.setFocusable(false);
			devNameEdit.setBackgroundDrawable(null);
			devNameItem.requestFocus();
			devNameItem.setBackgroundResource(R.drawable.bg_selector);
			editingName = false;
		}
	}

	private void registerNameReceiver() {
		// The receiver instance is reused; it is registered in onCreate and unregistered in
		// onDestroy, where the field is nulled so a second unregister does not happen.
		if (nameReceiver == null) {
			nameReceiver = new DeviceNameReceiver(this);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.google.android.tv.intent.action.USER_DEVICE_NAME_UPDATED");
		registerReceiver(nameReceiver, intentFilter);
	}
	
	private void unregisterNameReceiver() {
		if (nameReceiver != null) {
			unregisterReceiver(nameReceiver);
			nameReceiver = null;
		}
	}
	/**
	 * Label reads "<startup> : <open>" or "<startup> : <close>" from the persisted boot flag.
	 */
	private void updateStartupState() {
		if (app.getServerConfig().getBootConfig()) {
			String startup = new StringBuilder(
					getString(R.string.setting_item_startup)).append(" : ")
					.append(getString(R.string.setting_open)).toString();
			bootServicesState.setText(startup);
		} else {
			String startup = new StringBuilder(
					getString(R.string.setting_item_startup)).append(" : ")
					.append(getString(R.string.setting_close)).toString();
			bootServicesState.setText(startup);
		}
	}
	
	/**
	 * Flips the persisted boot flag and rewrites the label to match the new value.
	 */
	private void toggleStartup() {
		if (app.getServerConfig().getBootConfig()) {
			app.getServerConfig().setBootConfig(this, false);
			String startup = new StringBuilder(
					getString(R.string.setting_item_startup)).append(" : ")
					.append(getString(R.string.setting_close)).toString();
			bootServicesState.setText(startup);
			
		} else {
			app.getServerConfig().setBootConfig(this, true);
			String startup = new StringBuilder(
					getString(R.string.setting_item_startup)).append(" : ")
					.append(getString(R.string.setting_open)).toString();
			bootServicesState.setText(startup);
		}
		
	}
	/**
	 * 是否为定制机器
	 * @return 定制机器返回true
	 */
	private boolean isCustomDevice() {
		// An empty or null build display string counts as not matching.
		String display = Build.DISPLAY;
		if (TextUtils.isEmpty(display))
			return false;
		if (display.trim().contains("CN5502ICS")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 开始重启倒计时
	 */
	private void scheduleRestartTimeout() {
		// Timer runs RestartTimeoutTask on its own thread after DELAY (90 × 1000 = 90,000 ms)
		// unless cancelRestartTimeout runs first.
		if (timer == null) {
			timer = new Timer();
		}
		if (timerTask == null) {
			timerTask = new RestartTimeoutTask(this);
		}
		timer.schedule(timerTask, DELAY);
	}
	/**
	 * 结束重启倒计时
	 */
	final void cancelRestartTimeout() {
		// Both fields are nulled because a cancelled Timer or TimerTask cannot be scheduled again;
		// the next schedule builds fresh ones.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * 结束自身进程
	 */
	final void exitApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(this.getPackageName());
        System.exit(0);
	}
	
	private void restartProcess(){
		// RestartProcessRunnable runs on a new thread, off the UI thread.
		new Thread(new RestartProcessRunnable(this)).start(); 
	}
	
	
	private TextWatcher nameWatcher = new NameTextWatcher(this);
	
	@Override
	protected void handleMessage(Message msg) {
		int what = msg.what;
		switch (what) {

		case 1005:
			// Each code only updates the labels, overlay and stored enable flag as shown; 1005 and
			// 1001 only change the status text.
			deviceState.setText(getResources().getString(
					R.string.setting_closing3));
			break;
		case 1001:
			deviceState.setText(getResources().getString(
					R.string.setting_opening3));
			break;
		case 1002:
			restarting = false;
			cancelRestartTimeout();
			app.getServerConfig().setStartServerEnabled(true);
			restartingLayout.setVisibility(View.INVISIBLE);
			deviceState.setText(getResources().getString(R.string.setting_open));
			break;
		case 1006:
			app.getServerConfig().setStartServerEnabled(false);
			deviceState.setText(getResources().getString(R.string.setting_close));
			// During a restart, 1006 only clears the flag, leaving the overlay shown and the
			// timeout armed; otherwise it hides the overlay.
			if (restarting) {
				restarting = false;
			} else {
				restartingLayout.setVisibility(View.INVISIBLE);
			}			
			break;			
		case 1008:
			initScreenScale();
			break;		
			
		case 65521:
			restartingLayout.setVisibility(View.INVISIBLE);
			restartProcess();
			break;
		}

	}

	@Override
	public void onStateChanged(boolean forceUpgrade) {
		// A forced upgrade stops the render service before the prompt is shown.
		if (forceUpgrade) {
			DMRApplication.getInstance().stopRenderService();
		}
		DMRApplication.getInstance().showUpgradePrompt(forceUpgrade);
	}
	
	@Override
	protected boolean handleBackKey() {		
		// Back is consumed only if dispatchKeyEvent saw it during editing; editing is then
		// abandoned and the flag cleared, otherwise the base class handles it.
		if (editingName && backPendingExit) {
			exitNameEdit();
			devNameItem.requestFocus();
			devNameEdit.setFocusable(false);
			devNameEdit.setBackgroundDrawable(null);
			backPendingExit = false;
			return true;
		} else {
			return super.handleBackKey();
		}		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// During a restart every key, back included, is dropped.
		if (restarting) {
			return true;
		}
		int keyCode = event.getKeyCode();
		// DPAD_DOWN is dropped while editing, so focus cannot move away from the field.
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
				&& editingName) {
			return true;
		}
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER)
				&& editingName) {
			// Edit mode is left before saving, and editingName is already false when
			// saveDeviceName runs.
			devNameEdit.setFocusable(false);
			devNameEdit.setBackgroundDrawable(null);
			devNameItem.requestFocus();
			devNameItem.setBackgroundResource(R.drawable.bg_selector);
			editingName = false;

			saveDeviceName();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && editingName) {
			backPendingExit = true;			
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		
		case R.id.dev_bootservices:
			// The boot row reacts only on the matching build, even though it is clickable
			// everywhere.
			if (isCustomDevice()){
				toggleStartup();
			}			
			break;
		
		case R.id.dev_name:
			enterNameEdit();
			break;
			
		case R.id.btn_restart:
			releaseWakeLock();
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_setting);
		TextView tv= (TextView) findViewById(R.id.tv_set_version);
		try {
			// Label becomes "V" plus the package versionName; if the package is not found the
			// label keeps its layout text.
			tv.setText("V"+  getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {}
	
		
		deviceName = (TextView) findViewById(R.id.device_name);
		
		deviceStateDes=(TextView) findViewById(R.id.device_state_des);
		deviceStateDes.setText(getResources().getString(R.string.setting_title_service_status));
		deviceState = (TextView) findViewById(R.id.device_state);
		// Status starts as "opening" until handleMessage reports otherwise.
		deviceState.setText(getResources().getString(R.string.setting_opening3));
		devNameLayout = (LinearLayout) findViewById(R.id.dev_name_p);
		devNameItem = (RelativeLayout) findViewById(R.id.dev_name);
		devNameItem.setOnClickListener(this);
		devNameEdit = (EditText) findViewById(R.id.et_dev_name);
		devNameEdit.addTextChangedListener(nameWatcher);
		restartButton = (Button) findViewById(R.id.btn_restart);
		restartButton.setOnClickListener(this);
		bootServicesLayout = (LinearLayout) findViewById(R.id.dev_bootservices_p);
		bootServicesItem = (RelativeLayout) findViewById(R.id.dev_bootservices);
		bootServicesItem.setOnClickListener(this);
		// Both boot-row views start hidden; initScreenScale shows them on the matching build.
		bootServicesLayout.setVisibility(View.INVISIBLE);
		bootServicesItem.setVisibility(View.INVISIBLE);
		bootServicesState= (TextView) findViewById(R.id.tv_bootserviecsstate);
		
		restartingLayout = (FrameLayout) findViewById(R.id.layout_restarting);
		restartingLayout.setVisibility(View.INVISIBLE);

		registerNameReceiver();
		if(isCustomDevice()){
			updateStartupState();
			// With boot start disabled on the matching build, StartupCheckRunnable runs on a new
			// thread.
			if (!app.getServerConfig().getBootConfig()) {
				new Thread(new StartupCheckRunnable(this)).start();
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		unregisterNameReceiver();
		super.onDestroy();
	}

	@Override
	protected void onPause() {		
		Intent intent = getIntent();
		if (intent != null) {
			// The shown name is saved as the "serviceName" extra so onResume can restore it if
			// editing was interrupted.
			intent.putExtra("serviceName", deviceName.getText().toString());
		}
		super.onPause();
		if (pendingServiceName) {
			pendingServiceName = false;
			UpgradeManager.getInstance().setStateListener(null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!resumed) {
			resumed = true;
			UpgradeManager manager = UpgradeManager.getInstance();
			// With a pending notice, only a forced upgrade shows a prompt, and the saved force
			// flag decides whether the service is stopped first; a non-forced notice does nothing
			// here.
			if (manager.getPendingNotify()) {
				if (manager.getForceUpgrade()) {
					if (manager.getSavedForceUpgrade(getApplicationContext())) {
						DMRApplication.getInstance().stopRenderService();
						DMRApplication.getInstance().showUpgradePrompt(true);
					} else {
						DMRApplication.getInstance().showUpgradePrompt(false);
					}
				}
			} else {
				pendingServiceName = true;
				manager.setStateListener(this);
				// A new check starts only if none is already running.
				if (!manager.getChecking()) {
					manager.start(getApplicationContext());
				}
			}
		}
		acquireWakeLock();
		Intent it = getIntent();
		// When resuming mid-edit, the field and the name label take the name saved in onPause;
		// otherwise the name display is refreshed.
		if (it != null && editingName) {
			devNameEdit.requestFocus();
			devNameItem.setBackgroundResource(R.drawable.setting_pane_item_bg);
			String name = it.getStringExtra("serviceName");
			devNameEdit.setText(name);
			devNameEdit.setSelection(devNameEdit.getText().length());
			deviceName.setText(name);
		} else {
			initScreenScale();
		}
	}
	
	@Override
	protected void onStop() {		
		// Editing is abandoned and the restart timeout cancelled whenever the screen is hidden.
		if (editingName) {
			exitNameEdit();
			devNameItem.requestFocus();
		}
		cancelRestartTimeout();
		super.onStop();		
		// Clearing this lets the next onResume run the upgrade block again.
		resumed = false;
	}
	
}
