/*
 * Process-wide application object for the renderer. onCreate installs a crash handler, builds the
 * protocol, player and reply objects that other code reaches through getters, and registers
 * broadcasts for soft AP on/off and, when configured, device-name changes. It also sets up the
 * picker context with a resolved device id. Network broadcasts enter onNetworkChanged, which
 * forwards state changes to handleNetworkStatusChange; an available network starts a restart
 * thread, and a lost one stops RenderService through changeServiceState. handleServiceStop
 * compares the live network with the saved networkAvailable flag to pick between connect and
 * disconnect handling. A system-alert upgrade window is shown in response to upgradeHandler
 * messages and hidden again by its own buttons.
 */
package com.zennolia.dmrender;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.smartv.sdk.picker.PickerService;
import cn.smartv.sdk.picker.context.AppInfo;
import cn.smartv.sdk.picker.context.Device;
import cn.smartv.sdk.picker.context.Device.DeviceType;
import cn.smartv.sdk.picker.context.PickerContext;

import com.changhong.dmr.R;
import com.common.utils.CrashHandler;
import com.common.utils.DeviceInfo;
import com.common.utils.DeviceUtils;
import com.common.utils.Logger;
import com.common.utils.MediaPlayerController;
import com.common.utils.PlayerController;
import com.common.utils.ServerConfig;
import com.common.utils.ToastUtils;
import com.common.utils.UpgradeManager;
import com.zennolia.service.NetworkType;
import com.zennolia.service.RenderService;
import com.zennolia.service.ServiceState;
import com.zennolia.service.ServiceStateUtils;
import com.zennolia.service.StateListener;
import com.tv.aplay.handler.MainHandler;
import com.tv.aplay.protocol.ProtocolModel;
import com.tv.aplay.reply.ReplyDispatcher;
import com.tv.aplay.reply.ReplyHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Security;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Implements OnClickListener so the buttons of the upgrade window, wired up in showUpgradeView,
 * report back here.
 */
public class DMRApplication extends Application implements View.OnClickListener {
	
	/**
	 * Receives message 1 or 0 from showUpgradePrompt for the forced or optional prompt.
	 */
	protected Handler upgradeHandler;
	protected BroadcastReceiver softApReceiver;
	protected BroadcastReceiver deviceNameReceiver;

	/**
	 * Receives what=1005 messages whose obj is "connect" or "disconnect"; if it is null,
	 * onNetworkChanged ignores every broadcast.
	 */
	protected Handler networkHandler;
	/**
	 * Task and timer form a pair that cancelIdleTimer clears together; a cancelled Timer or an
	 * already scheduled TimerTask cannot be scheduled again, so both must be rebuilt.
	 */
	private TimerTask idleTask;
	private Timer idleTimer;
	/**
	 * The last state forwarded from onNetworkChanged, used to drop repeated CONNECTED or
	 * DISCONNECTED broadcasts; it starts null, so the first one always passes.
	 */
	private State lastNetworkState;

	/**
	 * Static and replaced in handleNetworkConnect, so at most one poll timer runs at a time.
	 */
	static Timer pollTimer;
	/**
	 * Set by requestServiceStop and handleNetworkDisconnect; static, so it is shared across the
	 * process.
	 */
	static boolean stopRequested = false;
	/**
	 * True until the first network-available path in handleNetworkStatusChange or
	 * handleServiceStop clears it; while true, the build check in those paths is skipped.
	 */
	private static boolean startPending = true;
	private static boolean initialized = false;

	private WindowManager.LayoutParams upgradeLayoutParams;
	private View upgradeView;
    /**
     * Guards the window calls, so the upgrade view is added at most once and removed only while it
     * is attached.
     */
    private boolean upgradeViewShown;
    
	ServiceStateUtils serviceManager;
	private NetworkType networkType;
	StateListener serviceCallback;
	private Bitmap screenshot;
	/**
	 * Static copy of the id resolved in onCreate, the same one given to the picker's Device.
	 */
	public static String deviceId;
	
	
	private boolean dmrRegistered;
	static ServerConfig serverConfig = null;
	private boolean upgradeForced;
	private ProtocolModel protocolModel;
	private PlayerController playerController;
	
	private ReplyDispatcher replyDispatcher;
	/**
	 * Reset to 0 in onCreate and otherwise changed only through setAirPlayState.
	 */
	private int airPlayState;
	public String umengChannel = "";
	private MainHandler mainHandler;
	private ReplyHandler replyHandler;
	/**
	 * Assigned by the constructor, so it points at the object the framework created.
	 */
	private static DMRApplication instance = null;

	/**
	 * Network state last recorded by onCreate or handleServiceStop; handleServiceStop compares
	 * against it to detect a change.
	 */
	protected boolean networkAvailable = false;
	private boolean restartPending = false;

	static {
		// Runs when the class loads, before any instance exists, so the provider is registered for
		// the whole process; Security.addProvider appends it at the lowest priority and returns -1
		// if it is already present.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public DMRApplication() {
		super();
		
		dmrRegistered = false;
		airPlayRegistered = false;
		upgradeForced = false;
		
		// Both handlers are built in the constructor, so messages can be sent before onCreate has
		// run.
		upgradeHandler = new AppMessageHandler(this);
		
		networkHandler = new ApEventHandler(this);
		
		upgradeViewShown = false;
		
		Logger.debug("DMRApplication", "new DMRApplication");
		// Set here rather than in getInstance, so getInstance returns the framework-created
		// application once it exists.
		instance = this;
	}
	
	public static ServerConfig getServerConfig(Context context) {
		// Lazily cached in a static field; after the first call the context argument is ignored.
		if (serverConfig == null) {
			serverConfig = ServerConfig.getInstance(context);
		}
		return serverConfig;
	}
	
	public static final void markInitialized(Context context) {
		// A null context leaves the flag false; once true, it stays true.
		if (!initialized && (context != null)) {
			initialized = true;
		}
	}
	
	/**
	 * Shows the notice on the main thread, whichever thread reports it.
	 */
	private synchronized void showToast(final int resId) {
		new Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				ToastUtils.makeToast(getApplicationContext(), resId, 0).show();
			}
		});
	}
	
	public static synchronized DMRApplication getInstance() {
		// When no instance exists yet, a bare object is constructed; it has not gone through
		// onCreate, so every field set there stays null.
		if (instance == null) {
			instance = new DMRApplication();
		}
		return instance;
	};
	
	public ServerConfig getServerConfig() {
		// Returns the static cache, which is null until getServerConfig(Context) or onCreate has
		// filled it.
		return serverConfig;
	}
		
	public void setAirPlayState(int state) {
		this.airPlayState = state;
	}
	
	private boolean airPlayRegistered;
    public void registerAirPlay() {
        Log.e("DMRApplication", "registerAirPlay");
        airPlayRegistered = true;
    }
    
    public void unRegisterAirPlay() {
        Log.e("DMRApplication", "unRegisterAirPlay");
        airPlayRegistered = false;
    }
		
	/**
	 * Returns the trimmed first line of the eth0 address file, or "" when the file cannot be
	 * opened or read.
	 */
	private static String readMacAddress() {
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		FileInputStream fileInputStream = null;
		String str = "";
		try {
			fileInputStream = new FileInputStream(new File("/sys/class/net/eth0/address"));
			inputStreamReader = new InputStreamReader(fileInputStream);
			bufferedReader = new BufferedReader(inputStreamReader);
			str = String.valueOf(bufferedReader.readLine()).trim();
			Logger.debug("DMRApplication", "read mac from /sys/class/net/eth0/address-" + str);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			// Closing the outer reader already closes the wrapped streams; the later close calls
			// on them have no further effect.
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		return str;
	}
	
	
	public void setScreenshot(Bitmap bitmap) {
		screenshot = bitmap;
	}
		
	public void setUpgradeForced(boolean forced) {
		upgradeForced = forced;
	}
	
	/**
	 * Message 1 asks for the forced prompt and 0 for the optional one; upgradeHandler shows it on
	 * its own looper.
	 */
	public void showUpgradePrompt(boolean forced) {
		if (forced) {
			upgradeHandler.sendEmptyMessage(1);
			return;
		}
		upgradeHandler.sendEmptyMessage(0);
	}
	
	public boolean isDmrRegistered() {
		return dmrRegistered;
	}
	public boolean isAirPlayRegistered() {
		return airPlayRegistered;
	}
	
	public void registerDMRender() {
		Log.e("DMRApplication", "registerDMRender");
		dmrRegistered = true;
	}
	
	public void unRegisterDMRender() {
		Log.e("DMRApplication", "unRegisterDMRender");
		dmrRegistered = false;
	}
	 
	public boolean isForcedUpgrade() {
		return upgradeForced;
	}
	public int getAirPlayState() {
		return airPlayState;
	}
	
	public MainHandler getMainHandler() {
		return mainHandler;
	}

	public ReplyHandler getReplyHandler() {
		return replyHandler;
	}
	
	public PlayerController getPlayerController() {
		return playerController;
	}
	
	public ProtocolModel getProtocolModel() {
		return protocolModel;
	}
	
	
	public ReplyDispatcher getReplyDispatcher() {
		return replyDispatcher;
	}

	@Override
	public void onClick(View v) {
		// Both install buttons (forced layout) and OK (optional layout) hide the window before
		// starting the install; Cancel only hides it.
		switch (v.getId()) {
		case R.id.btn_upgrade_install:
		case R.id.btn_upgrade_ok:
			hideUpgradeView();
			UpgradeManager.getInstance().installApk();
			break;
		case R.id.btn_upgrade_cancel:
			hideUpgradeView();
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onCreate() {
		
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		
		serviceManager = ServiceStateUtils.getInstance();
		// Passing null as the second argument; the returned type is kept for the life of the
		// application.
		networkType = serviceManager.getNetworkType(getApplicationContext(), null);
		// 服务状态变化回调
		serviceCallback = new ServiceStateListener(this);
		Log.d("DMRApplication", "DMRApplication Created");
		// Fills the static serverConfig cache, so getServerConfig() returns it after this point.
		DMRApplication.getServerConfig(getApplicationContext());

		Logger.debug("DMRApplication", "onCreate");
		// super.onCreate runs only after the crash handler, service manager and config are in
		// place.
		super.onCreate();
		
		// These objects are built once per process; their getters return null before this point.
		this.protocolModel = new ProtocolModel(this);
		this.playerController = new MediaPlayerController();
		this.replyDispatcher = new ReplyDispatcher();
		this.mainHandler = new MainHandler();
		this.replyHandler = new ReplyHandler();
		this.airPlayState = 0;
		
		// 注册AP广播
		networkAvailable = DeviceUtils.isNetworkAvailable(this);
		if (networkAvailable) {
			DeviceUtils.isZls59Build();
		}
		
		registerSoftApReceiver();

		// onTerminate checks the same flag before unregistering, so it must not change in between,
		// or the receiver is left registered or unregistered twice.
		if (ServerConfig.useSystemSettings) {
			registerDeviceNameReceiver();
        }
		
		//初始化pickerservice
        String version="";
        try {
    		// If the package lookup fails, the version stays "".
    		version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Resolved once: when no MAC can be read, each call makes a new random id, and the picker
		// and deviceId must agree.
		deviceId = resolveDeviceId(getApplicationContext());
		PickerContext.getInstance().init(
				null,
				new Device(deviceId, DeviceType.TV),
				new AppInfo("com.changhong.dmr", version));//初始化app：参数1-appName,参数2-appVersion
		
		//获取友盟渠道号
		try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), 
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data; the resulting
			// NullPointerException is caught below and the channel stays "".
			String msg=(String) appInfo.metaData.get("UMENG_CHANNEL");
			// A missing or empty value keeps the default "".
			if(null!=msg&&(!msg.isEmpty())){
				umengChannel =msg;
			}	
			
		} catch (Exception e) {
			Log.d("DMRApplication", "get umeng_channel error:");
			e.printStackTrace();
		}
		Log.d("DMRApplication", "get umeng_channel:"+umengChannel);
	}

	@Override
	public void onTerminate() {
		// Android does not call onTerminate on production devices, so this teardown runs only in
		// emulated process environments.
		unregisterSoftApReceiver();
        if (ServerConfig.useSystemSettings) {
                unregisterDeviceNameReceiver();
        }
        cancelIdleTimer();
		super.onTerminate();
		PickerService.getInstance().shutDown();
	}

	public Bitmap getScreenshot() {
		return screenshot;
	}
	
	/**
	 * Acts as a toggle. If the service is running, it is stopped. If the service reports STARTING,
	 * nothing happens. Otherwise the listener is set and the service is started. Example:
	 * handleNetworkDisconnect calls it while the service runs, so it stops.
	 */
	public void changeServiceState() {

        Logger.warn("DMRApplication", "changeServiceState 1");

        if (DeviceUtils.isServiceRunning(getApplicationContext(), RenderService.class.getName())) {
        		Logger.warn("DMRApplication", "changeServiceState 2");
                // 服务正在运行，停止服务
                Logger.warn("DMRApplication", "Prepare to Stop Service:" + RenderService.class.getSimpleName());
                Intent intent = new Intent(getApplicationContext(), RenderService.class);
                stopService(intent);
        } else {
        		Logger.warn("DMRApplication", "changeServiceState 3");
                // Skips a second start request while an earlier start is still under way.
                if (ServiceState.STARTING == RenderService.getState()) {
                		Logger.warn("DMRApplication", "changeServiceState 4");
                        Logger.warn("DMRApplication", "Wait Service Start!");
                } else {
                		Logger.warn("DMRApplication", "changeServiceState 5");
                        // 服务未运行，启动服务
                        Logger.debug("DMRApplication", "Prepare to Start Service:" + RenderService.class.getSimpleName());
                        // The listener is installed before startService, so state callbacks from
                        // this start reach serviceCallback.
                        serviceManager.setListener(serviceCallback);
                        Intent intent = new Intent(getApplicationContext(), RenderService.class);
                        startService(intent);
                        Logger.warn("DMRApplication", "changeServiceState 6");

                }
        }
	}
	
	public void stopRenderService() {
	        // Runs the stop on a new thread, so the caller does not wait for it.
	        new Thread(new StopServiceRunnable(this)).start();
	}


	public void startRestartThread() {
        // Each call starts a new thread; handleNetworkStatusChange calls this on every
        // available-network change.
        new Thread(new RestartServiceRunnable(this)).start();
    }
	
	public void requestServiceStop() {
		// Sets the flag only while the saved network state is unavailable; otherwise the call does
		// nothing.
		if (!networkAvailable) {
			stopRequested = true;;
	    }
	}
	
	public void cancelIdleTimer() {
        // Both are cancelled and nulled, so scheduleIdleTimer builds fresh ones; calling this when
        // neither exists is a no-op.
        if (idleTask != null) {
                idleTask.cancel();
                idleTask = null;
        }
        if (idleTimer != null) {
                idleTimer.cancel();
                idleTimer.purge();
                idleTimer = null;
        }
	}

	public void scheduleIdleTimer() {
        if (idleTimer == null) {
                idleTimer = new Timer();
        }
        if (idleTask == null) {
                idleTask = new ApStartTask(this);
        }                
        // One-shot run after 6 seconds. Because onNetworkChanged cancels and reschedules on each
        // pass that reaches it, ApStartTask fires 6 s after the last such broadcast.
        idleTimer.schedule(idleTask, 6 * 1000);
	}

	// 软件ap启动关闭广播接收
	protected void registerSoftApReceiver() {
        // Created once and reused; registerReceiver is still called on every invocation.
        if (softApReceiver == null) {
                softApReceiver = new SoftApReceiver(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.startSoftAP.ON");
        filter.addAction("android.net.wifi.startSoftAP.OFF");
        registerReceiver(softApReceiver, filter);
	}
	
	void unregisterSoftApReceiver() {
	        if (softApReceiver != null) {
	                // Nulled after unregistering, so a second call is a no-op instead of throwing.
	                unregisterReceiver(softApReceiver);
	                softApReceiver = null;
	        }
	}

	protected void registerDeviceNameReceiver() {
		if (deviceNameReceiver == null) {
			// 广播接收器对象
			deviceNameReceiver = new DeviceNameReceiver(this);
		}
		// 注册广播接收者
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.google.android.tv.intent.action.USER_DEVICE_NAME_UPDATED");
		registerReceiver(deviceNameReceiver, intentFilter);
	}

	private void unregisterDeviceNameReceiver() {
            if (deviceNameReceiver != null) {
                    unregisterReceiver(deviceNameReceiver);
                    deviceNameReceiver = null;
            }
	}


	// 处理网络变化的结果并显示用户提醒
	void handleNetworkStatusChange(Context context) {
        boolean networkStatus = DeviceUtils.isNetworkAvailable(context);

        Logger.error("DMRApplication", "handleNetworkStatusChange NetWork Available: " + networkStatus);
        if (networkStatus) {
                // 重启Service
		        if (DeviceUtils.isZls59Build() && !startPending) {
			        DeviceUtils.isServiceRunning(context, RenderService.class.getName());
		        }
		        Logger.warn("DMRApplication", "Restarting Service!!!!");
                // The restart runs on its own thread, and startPending is cleared after the first
                // available-network event.
                startRestartThread();
                startPending = false;
        } else {
                // true, so the user gets a toast if the service is running or the app is in the
                // foreground.
                handleNetworkDisconnect(true);
        }
	}

	// 网络不可用时调用
	private void handleNetworkDisconnect(boolean displayNotification) {
		Logger.error("DMRApplication", "doHandlerNetworkDisConnect:" + RenderService.getState());
        // If the service is running, this shows a toast, sets stopRequested, and lets
        // changeServiceState stop the service. If it is not running, it only shows a toast while
        // the app is in the foreground.
        if (DeviceUtils.isServiceRunning(this, RenderService.class.getName())) {
                Logger.warn("DMRApplication", "doHandlerNetworkDisConnect isServiceRun true:" + displayNotification);
                if (displayNotification)
                        showToast(R.string.service_unavilable_network_off);

                // 服务正在运行，停止服务
                stopRequested = true;
                changeServiceState();
        } else if (DeviceUtils.isAppInForeground(this)) {
                Logger.warn("DMRApplication", "doHandlerNetworkDisConnect isServiceRun false:" + displayNotification);
                if (displayNotification)
                        showToast(R.string.network_off);
        }
	}

	// 网络可用时调用
	private void handleNetworkConnect(boolean displayNotification) {
		Logger.error("DMRApplication", "doHandlerNetworkConnect:" + RenderService.getState());
        // Polling starts only when the service is stopped or stopping; in any other state this
        // only shows a toast while the app is in the foreground.
        if (ServiceState.STOPED == RenderService.getState()
                        || ServiceState.STOPPING == RenderService.getState()) {
                Logger.warn("DMRApplication", "doHandlerNetworkConnect STOPED or STOPPING");
                if (displayNotification)
                        showToast(R.string.service_avilable_network_on);

                // 启动轮询任务
                if (pollTimer != null) {
                        pollTimer.cancel();
                        pollTimer = null;
                }
                pollTimer = new Timer();
                pollTimer.schedule(new NetworkAvailableTask(this), 100L, 1000L);
        } else if (DeviceUtils.isAppInForeground(this)) {
                Logger.warn("DMRApplication", "doHandlerNetworkConnect isAppInFront:" + displayNotification);
                if (displayNotification)
                        showToast(R.string.network_on);
        }
	}
	// 网络变化时调用
	public void onNetworkChanged(Context context, Intent intent) {
        // With no network handler, every broadcast is ignored, including the idle timer reset.
        if (networkHandler != null) {
                // Expects the NetworkInfo extra of a connectivity-change broadcast under
                // EXTRA_NETWORK_INFO.
                NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                State networkState = networkInfo.getState();
                // State changes are forwarded only while the network is unavailable or the service
                // is not running. Example: with the service stopped and the state going from
                // DISCONNECTED to CONNECTED, a "connect" message is sent,
                // handleNetworkStatusChange runs, and the method returns without touching the idle
                // timer.
                if (!DeviceUtils.isNetworkAvailable(context)
                    || !DeviceUtils.isServiceRunning(getApplicationContext(), RenderService.class.getName())) {
	                // The comparison with lastNetworkState drops a repeated DISCONNECTED
	                // broadcast.
	                if (networkState == State.DISCONNECTED && lastNetworkState != State.DISCONNECTED) {
	                        lastNetworkState = State.DISCONNECTED;
	                        Message msg = new Message();
	                        msg.what = 1005;
	                        msg.obj = "disconnect";
	                        networkHandler.sendMessage(msg);
	                        // 处理网络变化
	                        handleNetworkStatusChange(this.getApplicationContext());
	                        return;
	                } else if (networkState == State.CONNECTED && lastNetworkState != State.CONNECTED){
	                        lastNetworkState = State.CONNECTED;
	                        Message msg = new Message();
	                        msg.what = 1005;
	                        msg.obj = "connect";
	                        networkHandler.sendMessage(msg);
	                        // 处理网络变化
	                        handleNetworkStatusChange(this.getApplicationContext());
	                        return;
	                }
                }
                // Reached when nothing was forwarded: running service with network, repeated
                // state, or an intermediate state; the 6 s idle timer restarts.
                cancelIdleTimer();
                scheduleIdleTimer();
                        
        }
	}
	
	private void hideUpgradeView() {
        // Removes the window only while it is attached; a second call does nothing.
        if (upgradeViewShown && upgradeView != null) {
                WindowManager manager = (WindowManager) this.getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
                manager.removeView(upgradeView);
                upgradeViewShown = false; 
        }
	}

	void showUpgradeView(int isForce) {
        // Does nothing while the window is already shown.
        if (!upgradeViewShown) {
                WindowManager manager = (WindowManager) this.getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
                // The view and its window params are built on first use and reused for later
                // prompts.
                if (upgradeView == null) {
                        upgradeView = LayoutInflater.from(this.getApplicationContext()).
                                inflate(R.layout.app_upgrade_view, null);
                        upgradeLayoutParams = new WindowManager.LayoutParams();
                        // TYPE_SYSTEM_ALERT puts the window above other apps and requires the
                        // SYSTEM_ALERT_WINDOW permission.
                        upgradeLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        upgradeLayoutParams.flags = WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING;
                        upgradeLayoutParams.format = PixelFormat.RGBA_8888;
                        upgradeLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
                        upgradeLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        upgradeLayoutParams.gravity = Gravity.CENTER_VERTICAL;       
                }

                // A value of 1 shows the forced layout with only Install; any other value shows
                // the optional layout with OK and Cancel. The default button is made focusable in
                // touch mode so requestFocus takes effect.
                if (isForce==1) {
                                upgradeView.findViewById(R.id.force_layout).setVisibility(View.VISIBLE);
                                upgradeView.findViewById(R.id.noforce_layout).setVisibility(View.INVISIBLE);
                                upgradeView.findViewById(R.id.btn_upgrade_install).
                                        setOnClickListener(this);
                                upgradeView.findViewById(R.id.btn_upgrade_install).
                                        setFocusableInTouchMode(true);
                                upgradeView.findViewById(R.id.btn_upgrade_install).
                                        requestFocus();
                } else {
                                upgradeView.findViewById(R.id.force_layout).setVisibility(View.INVISIBLE);
                                upgradeView.findViewById(R.id.noforce_layout).setVisibility(View.VISIBLE);
                                upgradeView.findViewById(R.id.btn_upgrade_cancel).
                                        setOnClickListener(this);
                                upgradeView.findViewById(R.id.btn_upgrade_ok).
                                        setOnClickListener(this);
                                upgradeView.findViewById(R.id.btn_upgrade_ok).
                                        setFocusableInTouchMode(true);
                                upgradeView.findViewById(R.id.btn_upgrade_ok).
                                        requestFocus();
                 }
                 // Added first and then flagged, so hideUpgradeView only removes a view that
                 // addView accepted.
                 manager.addView(upgradeView, upgradeLayoutParams);
                 upgradeViewShown = true; 
        }
	}
	
	/**
	 * Compares the live network with the saved flag. Example: saved false and now true gives
	 * handleNetworkConnect(true) with a toast, and then the flag becomes true. When both are true,
	 * handleNetworkConnect(false) runs silently. When both are false, nothing happens.
	 */
	void handleServiceStop(Context context) {
        boolean isAvailable = DeviceUtils.isNetworkAvailable(getApplicationContext());

        Logger.warn("DMRApplication", "OnServiceStop 1: " + isAvailable);

        Logger.warn("DMRApplication", "OnServiceStop 2: " + isAvailable);
        if (isAvailable != networkAvailable) {
                Logger.warn("DMRApplication", "OnServiceStop 3: " + isAvailable);
                if (isAvailable) {
                        Logger.warn("DMRApplication", "OnServiceStop 4: " + isAvailable);
                        handleNetworkConnect(true);
                } else {
                        Logger.warn("DMRApplication", "OnServiceStop 5: " + isAvailable);
                        handleNetworkDisconnect(true);
                }

                // 保存当前网络状态
                networkAvailable = isAvailable;

                DeviceUtils.isZls59Build();
        } else {
                if (isAvailable) {
                        Logger.warn("DMRApplication", "OnServiceStop 6: " + isAvailable);
                        if (DeviceUtils.isZls59Build() && !startPending) {
                        		Logger.warn("DMRApplication", "OnServiceStop 7: " + isAvailable);
                                if (DeviceUtils.isServiceRunning(getApplicationContext(), RenderService.class.getName())) {
                                        Logger.warn("DMRApplication", "OnServiceStop 8: " + isAvailable);
                                }
                                Logger.warn("DMRApplication", "OnServiceStop 9: " + isAvailable);

                        }
                        Logger.warn("DMRApplication", "OnServiceStop 10: " + isAvailable);
                        handleNetworkConnect(false);
                        Logger.warn("DMRApplication", "OnServiceStop 11: " + isAvailable);
                        // Cleared after the first silent connect, matching
                        // handleNetworkStatusChange.
                        startPending = false;
                }
        }
	}
	
	// 根据MAC自动配置
	private String resolveDeviceId(Context context) {  
        // Fallback order: the eth0 address file, then DeviceInfo's MAC, then a random MAC-shaped
        // id.
        String deviceId = readMacAddress();  
        if (null == deviceId || deviceId.length() <= 0) {  
            deviceId = new DeviceInfo(context).getDeviceMac();  
            if (null == deviceId || deviceId.trim().equals("")) {  
                try {  
                    // The random UUID becomes 32 uppercase hex digits; the first 12 are split into
                    // six colon-separated pairs, e.g. A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6.
                    String uuid = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");  
                    uuid = uuid.substring(0, 12);  
                    StringBuffer strBuffer = new StringBuffer();  
                    for (int i = 0; i < 6; i++) {  
                        strBuffer.append(uuid.substring(i * 2, i * 2 + 2));  
                        if (i != 5) {  
                            strBuffer.append(":");  
                        }  
                    }  
                    return strBuffer.toString();  
                } catch (Exception e) {  
                    e.printStackTrace();  
                    // Fixed value returned only if building the random id throws.
                    return "58:55:CA:1A:E1:88";  
                }  
                  
            }  
        }  
        return deviceId;  
    }
}
