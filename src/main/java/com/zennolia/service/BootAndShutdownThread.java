/*
 * Consumer thread that takes queued broadcast intents and starts or stops the render service. It
 * sleeps until setContext supplies a Context, then polls intentQueue with a 500 ms timeout.
 * Shutdown and power-on actions drive a one-shot network check through NetworkPollTask. A
 * connectivity change is passed to the application after a 2 s pause, and boot, setting and soft
 * AP actions may start RenderService when it is not already running. running is never cleared, so
 * the loop does not end on its own, and an exception from one intent is printed before the loop
 * goes on.
 */
package com.zennolia.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.utils.DeviceUtils;
import com.common.utils.Logger;
import com.zennolia.dmrender.DMRApplication;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class BootAndShutdownThread extends Thread {

	/**
	 * Set by a boot-completed intent and consumed by the next soft AP intent, so only a soft AP
	 * start that follows a boot can go on to start the service.
	 */
	private boolean bootStarted = false;
	private Timer timer = null;
	private TimerTask pollTask = null;

	public BootAndShutdownThread() {
		timer = null;
		pollTask = null;
		intentQueue = new LinkedBlockingQueue();
	}

	/**
	 * Schedules one network check 5 s from now, in place of any pending one. The Timer is created
	 * lazily and reused across calls; a scheduled task cannot be scheduled again, so each call
	 * makes a new one.
	 */
	private void startPolling() {

		if (timer == null)
			timer = new Timer();

		if (pollTask != null)
			pollTask.cancel();
		pollTask = new NetworkPollTask(this);
		timer.schedule(pollTask, 5000L);
	}

	/**
	 * Cancels the pending check and discards the Timer so its thread ends; a later startPolling
	 * builds a fresh Timer.
	 */
	private void stopPolling() {
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Returns false whenever no Context has been set yet.
	 */
	final boolean isNetworkAvailable() {
		return (context != null && DeviceUtils
				.isNetworkAvailable(context));
	}

	/**
	 * Guards context and is the monitor that setContext notifies to wake run().
	 */
	private Object lock = new Object();
	Context context = null;

	/**
	 * Raw queue, so run() casts each polled element to Intent.
	 */
	LinkedBlockingQueue intentQueue =null;
	public void setContext(Context context) {
		synchronized (lock) {
			// notify wakes the run loop if it is waiting for a context. Setting null makes the
			// loop wait again on its next pass.
			this.context = context;
			lock.notify();
		}
	}



	private boolean running = true;



	@Override
	public void run() {
		while (running) {
			try {
				// Loops rather than waiting once, so a wakeup with context still null just waits
				// again. The check is made under the lock, so a setContext cannot slip in between.
				synchronized (lock) {
					while (context == null) {
						lock.wait();
					}
				}

				// The timeout lets the loop come back and recheck the context regularly instead of
				// blocking forever on an empty queue.
				Intent intent = (Intent) intentQueue.poll(500, TimeUnit.MILLISECONDS);
				if (intent != null) {
					String intentaction = intent.getAction();
					Logger.debug("BootAndShutdownReceiver", "BootAndShutdownReceiver thread :"+intentaction);
					Set<String> cateSet = intent.getCategories();
					Intent startService = new Intent(
							context,
							RenderService.class);

					// The shutdown action stops the render service and also stops any pending
					// network check.
					if ("STR_CHiQ_SHUTDOWN".equals(intent.getAction())) {
						DMRApplication.getInstance().stopRenderService();
						stopPolling();
					} else if ("STR_CHiQ_POWER_ON".equals(intent.getAction())) {
						// Power-on does not start the service directly; it schedules a network
						// check 5 s later.
						startPolling();
					} else if (!(intentaction.equals(Intent.ACTION_BOOT_COMPLETED) || intentaction.equals("com.changhong.dmt.system.boot_flag")
							|| intentaction.equals("com.changhong.system.setting.service.start")
							|| intentaction.equals(ConnectivityManager.CONNECTIVITY_ACTION)
							|| intentaction.equals("android.net.wifi.startSoftAP.ON"))) {
						// Reached for actions outside the boot, setting-start, connectivity and
						// soft AP set. Shutdown and reboot pass through with no action here, only
						// setting-stop is acted on, and any other action is skipped.
						if (intentaction.equals(Intent.ACTION_SHUTDOWN)
								|| intentaction.equals(Intent.ACTION_REBOOT)
								|| intentaction.equals("com.changhong.system.setting.service.stop")
								) {
							if (intentaction.equals("com.changhong.system.setting.service.stop")) {
								boolean isRightCategory = false;
								// The stop is honoured only when the intent carries the dmr
								// service-stop category; a null or empty category set counts as
								// the wrong category.
								if (cateSet != null && cateSet.size() > 0) {
									for (String cate : cateSet) {
										if ("com.changhong.dmr.service.stop".equals(cate)) {
											isRightCategory = true;
											break;
										}
									}
								}
								if (isRightCategory) {
									if (DeviceUtils.isServiceRunning(
											context,
											RenderService.class.getName())) {
										context.stopService(startService);
									}
								} else {
									Logger.warn("BootAndShutdownReceiver",
											"Invalid Intent Category");
								}
							}

						} else {
							continue;
						}
					} else {
						if (intentaction
								.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
							// The state from the networkInfo extra is used only for logging. An
							// intent without that extra throws here, and the outer catch prints it
							// before the next intent. The 2 s sleep delays the availability check
							// and the application callback.
							NetworkInfo.State state = ((NetworkInfo)intent.getExtras().get("networkInfo")).getState();
							try {
								Thread.sleep(2000);
							} catch (Exception e) {							
								e.printStackTrace();
							}
							Logger.debug("BootAndShutdownReceiver","BootAndShutdownReceiver CONNECTIVITY_CHANGE state =  "+state);
							if(!DeviceUtils.isNetworkAvailable(context)){
								Logger.debug("BootAndShutdownReceiver","BootAndShutdownReceiver isNetworkAvailable false ");
							}

							DMRApplication.getInstance().onNetworkChanged(
									context, intent);
						}

						// Everything below runs only when RenderService is not already running, so
						// repeated boot or connectivity intents do not restart it.
						if (!DeviceUtils.isServiceRunning(context,
								RenderService.class.getName())) {

							if (intentaction
									.equals(Intent.ACTION_BOOT_COMPLETED)) {
								// Boot also schedules a network check and arms the soft AP flag.
								bootStarted = true;
								startPolling();
							}

							// a soft AP start only counts right after boot
							if (intentaction
									.equals("android.net.wifi.startSoftAP.ON")) {
								// Example: a boot followed by a soft AP intent lets that soft AP
								// intent continue; a second soft AP intent is skipped because the
								// flag was cleared.
								if (bootStarted)
									bootStarted = false;
								else
									continue;
							}

							if (intentaction
									.equals("com.changhong.system.setting.service.start")) {
								boolean isRightCategory = false;
								if (cateSet != null && cateSet.size() > 0) {
									for (String cate : cateSet) {
										if ("com.changhong.dmr.service.start"
												.equals(cate)) {
											isRightCategory = true;
											break;
										}
									}
								}
								// Setting-start must carry the service-start category. Either way,
								// control returns to the queue without reaching the boot config
								// check.
								if (isRightCategory) {
									if (!DeviceUtils.isServiceRunning(context,
											RenderService.class.getName())) {
										context.startService(startService);
									}
								} else {
									Logger.warn("BootAndShutdownReceiver",
											"Invalid Intent Category");
								}

								continue;
							}

							// Boot, connectivity and post-boot soft AP intents start the service
							// only when both the run-on-boot and start-server config flags are
							// true.
							boolean isRunOnBoot = DMRApplication
									.getServerConfig(context).getBootConfig();
							Logger.debug(
									"BootAndShutdownReceiver",
									"BootAndShutdownReceiver isRunOnBoot:"
											+ isRunOnBoot + "  isStartService:"
											+ DMRApplication.getServerConfig(context).getStartServerEnabled());

							if (isRunOnBoot && DMRApplication.getServerConfig(context).getStartServerEnabled()) {
								context.startService(startService);
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
}
