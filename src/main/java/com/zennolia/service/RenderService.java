/*
 * Android service that hosts the DLNA renderer and the AirPlay receiver and routes their playback
 * callbacks to the player UI. onCreate checks upgrade state and the network, then starts the
 * enabled protocols on worker threads; onDestroy stops them. Incoming items are sorted by UPnP
 * class and then launched as RenderPlayerActivity, sent to a running player through the static
 * handler, or delayed 100 ms behind a stop. The static flags dlnaStarted and airPlayStarted
 * combine into the shared ServiceState and event codes.
 */
package com.zennolia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.common.utils.DeviceUtils;
import com.common.utils.Logger;
import com.common.utils.PostUtil;
import com.common.utils.ServerConfig;
import com.common.utils.UpgradeManager;
import com.common.utils.UpgradeStateListener;
import com.zennolia.dmrender.DMRApplication;
import com.zennolia.dmrender.RenderPlayerActivity;
import com.tv.aplay.protocol.ProtocolModel;
import com.tv.aplay.protocol.ServiceStateListener;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.StopRequest;
import com.tv.aplay.reply.ReplyHandler;

import org.syvorix.metadata.MediaItem;
import org.syvorix.metadata.PlaybackCallback;
import org.syvorix.metadata.RenderDeviceService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

public class RenderService extends Service implements UpgradeStateListener, PlaybackCallback {

	/**
	 * Set in onCreate and cleared at the end of onDestroy.
	 */
	static RenderService instance = null;
	private static ServiceState state = ServiceState.STOPED;
	/**
	 * UI handler shared by all callers; sendToHandler and sendEmptyToHandler drop messages while
	 * it is null.
	 */
	private static Handler handler;
	private static ServiceStateListener airPlayStateListener = new AirPlayStateListener();
 
	/**
	 * Shared by schedulePlayback and scheduleEvent, so each new request cancels the other's task
	 * that has not yet run.
	 */
	static Timer stopTimer;
	Timer openTimer;
	Semaphore mutex = new Semaphore(1);

	/**
	 * Combined by notifyServiceStateChanged into the overall state.
	 */
	static boolean dlnaStarted = false;
	static boolean airPlayStarted = false;

	private final IBinder binder = new RenderBinder(this);
	private AudioManager audioManager;
	private WifiManager.MulticastLock multicastLock;
	DMRApplication app;

    ProtocolModel protocolModel;
	public static RenderDeviceService dlnaRenderer;
	ReplyHandler replyHandler;
	/**
	 * Created with count 1 for each DLNA start and counted down here when setup throws.
	 */
	CountDownLatch startLatch;
	/**
	 * Last item and URL passed to onItemChanged, replayed by onStateChanged on state 1102.
	 */
	private PendingAction pendingPlay;
	private int airPlayState=0;
	private boolean listenerRegistered = false;
	/**
	 * Once an audio or video item sets mediaQueued, onMessage keeps only the latest message here
	 * instead of sending it.
	 */
	Message pendingMessage = null;
	boolean mediaQueued = false;

	public static void clearHandler() {
		handler = null;
	}
	public static void setHandler(Handler handler) {
		RenderService.handler = handler;
	}

	public static void setState(ServiceState newState) {
		state = newState;
	}
	
	public static void postEvent(AirPlayRequest request) {
		scheduleEvent(request);
	}
	public static ServiceState getState() {
		return state;
	}

	/**
	 * Routing: AirPlay registered sends a stop and opens after 100 ms. DMR registered with a
	 * forced upgrade or video (type 1) goes through the 100 ms exit task; other types reach the
	 * running player as message 1010. Otherwise RenderPlayerActivity is launched with type, item
	 * and URL.
	 */
	final void startPlayback(final int type, final String url,
			final MediaItem item) {
		if (app.isAirPlayRegistered()) {
			scheduleOpen(type, url, item);
		} else {
			if (app.isDmrRegistered()) {
				Logger.logDebug("================>app.isDMRenderRunning():"+app.isDmrRegistered());
				if (app.isForcedUpgrade() || 1==type) {
					schedulePlayback(type, url, item);
				}else{
					Message message = Message.obtain();
					message.what = 1010;
					message.arg1 = type;
					message.obj = item;
					sendToHandler(message);
				}
			} else {

				Logger.logDebug("================>startActivity(intent)====>");
				Intent intent = new Intent(this, RenderPlayerActivity.class);
				intent.setFlags(268435456);
				intent.putExtra("type", type);
				intent.putExtra("item", item);
				intent.putExtra("file", url);
				startActivity(intent);
			}
		}
	}

	/**
	 * Both protocols up gives STARTED and 1002. Both down gives STOPED and 1006, sent to the
	 * handler and to ServiceStateUtils. Exactly one up sends 1007 and leaves state unchanged.
	 */
	static void notifyServiceStateChanged() {
		Logger.debug("RenderService", "nofityServiceStateChanged  in ");
		if (dlnaStarted && airPlayStarted) {
			DMRApplication.getInstance().getServerConfig().setStartServerEnabled(true);
			state = ServiceState.STARTED;
			sendEmptyToHandler(1002);
		} else if (!dlnaStarted && ! airPlayStarted) {
			Logger.debug("RenderService", "nofityServiceStateChanged  in  2 ");
			DMRApplication.getInstance().getServerConfig().setStartServerEnabled(false);
			state = ServiceState.STOPED;
			sendEmptyToHandler(1006);
			ServiceStateUtils.getInstance().notifyStateChanged(1006);
		} else {
			sendEmptyToHandler(1007);
		}
	}

	/**
	 * Each call starts a new EventDispatchThread.
	 */
	final void startWorker(final int callbackId, final int type) {
		new EventDispatchThread(this, callbackId, type).start();
	}

	/**
	 * Sends 1020 and replaces any pending task, so several calls within 100 ms run only the last
	 * DMRenderExitTask.
	 */
	private void schedulePlayback(final int type, final String url,
			final MediaItem item) {
		sendEmptyToHandler(1020);
		if (stopTimer != null) {
			stopTimer.cancel();
			stopTimer = null;
		}
		TimerTask stopTask = new DMRenderExitTask(this, type, url, item);
		stopTimer = new Timer();
		stopTimer.schedule(stopTask, 100L);
	}

	static void sendToHandler(Message msg) {
		
		// A null message or a missing handler drops the message.
		if (handler != null && msg != null) {
			
			handler.sendMessage(msg);
		}
	}

	private static void scheduleEvent(final AirPlayRequest request) {
		sendEmptyToHandler(1020);
		if (stopTimer != null) {
			stopTimer.cancel();
			stopTimer = null;
		}
		TimerTask stopTask = new DMRenderExitCallbackTask(request);
		stopTimer = new Timer();
		stopTimer.schedule(stopTask, 100L);
	}

	private static void sendEmptyToHandler(int what) {
		if (handler != null)
			handler.sendEmptyMessage(what);
	}

	/**
	 * Posts a StopRequest first, then replaces any pending open with an AirPlayExitTask 100 ms
	 * later.
	 */
	private void scheduleOpen(final int type, final String url,
			final MediaItem item) {
		PostUtil.post(new StopRequest());
		if (openTimer != null) {
			openTimer.cancel();
			openTimer = null;
		}
		TimerTask openTask = new AirPlayExitTask(this, type, url,
				item);
		openTimer = new Timer();
		openTimer.schedule(openTask, 100L);
	}

	private void startAirPlayService() {
		Logger.debug("RenderService","startAirPlayService 1");
		new AirPlayStartThread(this).start();
		
	}

	private void startOptionalService() {
	}

	/**
	 * Copies the device and service description assets into the files directory so
	 * RenderDeviceService can read MediaRenderer.xml from there. It then sets name, serial, model
	 * and version, registers this as listener, and starts it on a new thread.
	 */
	private void startDlnaDmrService() {
		startLatch = new CountDownLatch(1);
		Logger.warn("DMRApplication","startDlnaDmrService 1");
		org.syvorix.util.LogSettings.setLevel(9);
		try {
			DeviceUtils.copyAssetToFiles(this, "MediaRendererDevice/MediaRenderer.xml");
			DeviceUtils.copyAssetToFiles(this, "MediaRendererDevice/service/AVTransport.xml");
			DeviceUtils.copyAssetToFiles(this, "MediaRendererDevice/service/ConnectionManager.xml");
			DeviceUtils.copyAssetToFiles(this, "MediaRendererDevice/service/RenderingControl.xml");
			DeviceUtils.copyAssetToFiles(this, "MediaRendererDevice/icons/icon.png");
			DeviceUtils.copyAssetToFiles(this, "MediaRendererDevice/icons/icon.gif");
			dlnaRenderer = new RenderDeviceService(getFilesDir()
					.getAbsolutePath() + "/MediaRenderer.xml");
			dlnaRenderer.setFriendlyName(app.getServerConfig()
					.getNickname());
			dlnaRenderer.setSerialNumber(DeviceUtils.getSerialNumber(this));
			dlnaRenderer.setModelName(DeviceUtils.getDeviceModel());
			dlnaRenderer.setModelNumber(DeviceUtils.getSoftwareVersion());
			dlnaRenderer.setListener(this);
			Logger.warn("DMRApplication","startDlnaDmrService 2");
			new Thread(new DlnaStartRunnable(this)).start();
		} catch (Exception e) {
			// On failure the latch is released, the state listener cleared and the service
			// stopped.
			Logger.warn("DMRApplication","startDlnaDmrService 7");
			startLatch.countDown();
			ServiceStateUtils.getInstance().setListener(null);
			e.printStackTrace();
			stopSelf();
		}

	}

	private void stopDlnaDmrService() {
		Logger.warn("DMRApplication","stopDlnaDmrService");
			new DlnaStopThread(this).start();
	}



	/**
	 * True only when the trimmed Build.DISPLAY contains the marker string.
	 */
	private boolean isTargetDevice() {
		String device = Build.DISPLAY;
		return (!TextUtils.isEmpty(device)) && (device.trim().contains("ZLS59Gi"));
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();


		Logger.debug("DMRApplication",
				this.getClass().getSimpleName() + " onCreate");

		
		instance = this;
		app = (DMRApplication) getApplication();
		UpgradeManager upgradeManager = UpgradeManager.getInstance();
		// With a pending upgrade notice, a forced upgrade both current and saved prompts and
		// stops. Without a notice, stops when shouldUpgrade holds. Either early return skips all
		// protocol startup.
		if (upgradeManager.getPendingNotify()) {
			if ((upgradeManager.getForceUpgrade()) && (upgradeManager.getSavedForceUpgrade(getApplicationContext())))
                {
                    DMRApplication.getInstance().showUpgradePrompt(true);
                    stopSelf();
                    return;
                }
		}
		else
		{
		    if (upgradeManager.shouldUpgrade(getApplicationContext()))
		    {
		    	stopSelf();
		        return;
		    }
		}
		 	
		// No network: reports 1006, asks the application to stop the service, and stops itself.
		if (!DeviceUtils.isNetworkAvailable(app)) {
			sendEmptyToHandler(1006);
            app.requestServiceStop();
			stopSelf();
		} else {
			state = ServiceState.STARTING;
			sendEmptyToHandler(1001);
			ServerConfig airPlayPreferences = app.getServerConfig();
			if (airPlayPreferences.useSystemSettings) {
				// A default "SmartTV" name, or "SmartTV@<1..254>", is replaced by a generated one
				boolean regenerated = false;
				String old = airPlayPreferences.getNickname();
				// Worked cases: "SmartTV@12" is regenerated, while "SmartTV@0", "SmartTV@255" and
				// "SmartTV@x" keep their name.
				int indexat = old.indexOf("@");
				String appname = "";
				if (indexat > -1) {
					appname = old.substring(0, indexat);
					String temp = old.substring(indexat + 1);
					if ("SmartTV".equals(appname)) {
						try {
							int ppp = Integer.parseInt(temp);
							if (ppp < 255 && ppp > 0) {
								regenerated = true;
							}
						} catch(NumberFormatException e) {
							
						}
					}
				}
				if ("SmartTV".equals(old)|| regenerated) {
					airPlayPreferences.setNickname(DeviceUtils.getShortIpTag());
					sendEmptyToHandler(1008);
				}
			}
			protocolModel = app.getProtocolModel();
			protocolModel.setStateListener(airPlayStateListener);
			replyHandler = app.getReplyHandler();
			// The multicast lock is created once per instance and acquired here, and onDestroy
			// releases it.
			if (multicastLock == null) {
				WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				multicastLock = wifi.createMulticastLock("com.example.dmr.MulticastLock");
			}
            multicastLock.acquire();
			if (airPlayPreferences.getAirPlayEnabled()) {
				startAirPlayService();
			}

			if (airPlayPreferences.getAirTuneEnabled()) {
				startOptionalService();
			}

			if (airPlayPreferences.getDlnaEnabled()) {
				startDlnaDmrService();
			}

			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Starts an upgrade check only when no notice is pending and none is running.
			// listenerRegistered lets onDestroy detach this instance only if it is still the
			// listener.
			if (!upgradeManager.getPendingNotify()) {
				if (!upgradeManager.getChecking()) {
					listenerRegistered = true;
					upgradeManager.setStateListener(this);
					upgradeManager.start(getApplicationContext());
				}
			}
		}
		return;
	}

	public void onDestroy() {
		super.onDestroy();
		Logger.debug("DMRApplication",
				this.getClass().getSimpleName() + " onDestory");
		
		if (listenerRegistered) {
			listenerRegistered = false;
			if (UpgradeManager.getInstance().getStateListener() == this) {
				UpgradeManager.getInstance().setStateListener(null);
			}
		}
		// Cancelling both timers keeps a delayed play or open from running after shutdown.
		state = ServiceState.STOPPING;
		sendEmptyToHandler(1005);
		 if (multicastLock != null) multicastLock.release();
		if (stopTimer != null) {
			stopTimer.cancel();
			stopTimer = null;
		}
		if (openTimer != null) {
			openTimer.cancel();
			openTimer = null;
		}
		stopAirPlayService();
		stopDlnaDmrService();
		instance = null;
	}

	@Override
	public void onLowMemory() {
		Logger.debug("RenderService","onLowMemory()!!!!!!1");
		super.onLowMemory();
	}
	
	
	public void stopAirPlayService() {
		Logger.debug("RenderService","stopAirPlayService");
		new AirPlayStopThread(this).start();
	}
	
	/**
	 * Synchronized with the getter and mirrored to the application.
	 */
	public synchronized void setAirPlayState(int newState) {
		airPlayState = newState;
		DMRApplication.getInstance().setAirPlayState(airPlayState);
	}
	
	public synchronized int getAirPlayState() {
		return airPlayState;
	}

	@Override
	public int getMute() {
		// Reports 1 when the ringer is silent and 0 otherwise.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			return 1;
		} else {
			return 0;
		}
	}

 
	@Override
	public int getVolume() {
		// The target device reads stream type 100; all others read STREAM_MUSIC.
		if (isTargetDevice()) {
			return audioManager.getStreamVolume(100);
		} else {
			return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
	}

	@Override
	public void onRenderingControl(int type, int value) {
		// Passes the control type as what and the value as arg1.
		Message message = Message.obtain();
        message.what = type;
        message.arg1 = value;
        sendToHandler(message);
		
	}

	@Override
	public void onMessage(int type, String url) {
		Message message = Message.obtain();
        message.what = type;
        message.obj = url;
        if (mediaQueued) {
        	pendingMessage = message;
        } else {
        	sendToHandler(message);
        }
	}

	@Override
	public void onItemChanged(MediaItem item, String url) {
		// Null item or URL is ignored. Audio and video match either case spelling and set
		// mediaQueued, images do not, and other classes are only recorded in pendingPlay.
		if (item == null || url == null) {
            return;
        }
		pendingPlay = new PendingAction(this, item, url);		
		if (item.getUpnpClass().contains("object.item.audioItem")
				|| item.getUpnpClass().contains("object.item.audioitem")) {
			startPlayback(2, url, item);
			mediaQueued = true;
        } else if (item.getUpnpClass().contains("object.item.videoItem")
				|| item.getUpnpClass().contains("object.item.videoitem")) {
        	startPlayback(1, url, item);
			mediaQueued = true;
		} else if (item.getUpnpClass().contains("object.item.imageItem")
				|| item.getUpnpClass().contains("object.item.imageitem")) {
			startPlayback(3, url, item);
		}
	}

	@Override
	public void onStateChanged(boolean forceUpgrade) {
		if (forceUpgrade) {
			DMRApplication.getInstance().stopRenderService();
		}
	}

	@Override
	public void onStateChanged(int newState) {
		// Only states 1000 to 1203 inclusive pass. State 1102 with a pending item, when DMR is
		// unregistered or an upgrade is forced, replays that item. Other states go to onMessage
		// with an empty URL and may be queued.
		if (newState < 1000 || newState > 1203) {
			return;
		}
		
		if (pendingPlay != null && newState == 1102 && (!app.isDmrRegistered() || app.isForcedUpgrade())) {
			onItemChanged(pendingPlay.getItem(), pendingPlay.getUrl());
		} else {
			onMessage(newState, "");
		}
	}
}
