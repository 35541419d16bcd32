/*
 * Checks the application's own jobs under Robolectric: RenderService starting and stopping in
 * response to boot, network, name and upgrade events, the main screen's restart button, and the
 * crash handler's log. Service starts and stops are read back from the intents the shadow
 * application records, one at a time. Most checks poll with Loop.until because the effect comes
 * after the triggering call returns.
 */
package com.tv.aplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.changhong.dmr.R;
import com.common.utils.CrashHandler;
import com.common.utils.DeviceUtils;
import com.common.utils.UpgradeManager;
import com.zennolia.dmrender.DMRApplication;
import com.zennolia.service.RenderService;
import com.zennolia.service.ServiceState;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.VendorServer;
import start.Loop;

/** The app's own jobs: boot, the service's life, the main screen, upgrade, ads, crashes. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	private DMRApplication app;

	@Before
	public void setUp() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		app = (DMRApplication) RuntimeEnvironment.getApplication();
		// The service state is set through a static call, so each test starts from STOPED whatever
		// the previous test left.
		RenderService.setState(ServiceState.STOPED);
	}

	private String nextService(boolean started) {
		// Pops the next recorded start or stop; each call consumes one intent and returns null
		// once none are left.
		Intent intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** What the system's activity manager reports as running. */
	private void serviceRunning(boolean running) {
		// Replaces the activity manager's running-service list with one RenderService entry or an
		// empty list, so code that asks the system whether the service is running gets this
		// answer.
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, RenderService.class);
			services.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	@Test
	public void theBootBroadcastStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// A one-element array lets the lambda store the class name it popped, because a captured
		// local must be effectively final.
		String[] started = new String[1];
		assertTrue(Loop.until(() -> (started[0] = nextService(true)) != null, 10000));
		assertEquals(RenderService.class.getName(), started[0]);
	}

	@Test
	public void theMainScreenShowsTheStateAndItsRestartButtonRestartsTheService() {
		MainSettingActivity screen = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
		TextView state = screen.findViewById(R.id.device_state);
		RenderService.setState(ServiceState.STARTING);
		screen.findViewById(R.id.btn_restart).performClick();
		// refused while the service starts
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.layout_restarting).getVisibility());
		// Once the handler runs message 1002 and the looper idles, the state text reads
		// setting_open even though the service is only STARTING.
		screen.handler.sendEmptyMessage(1002);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.setting_open), state.getText().toString());

		RenderService.setState(ServiceState.STARTED);
		serviceRunning(true);
		// With the state STARTED and the system listing the service as running, the click shows
		// the restarting layout and a stop follows.
		screen.findViewById(R.id.btn_restart).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_restarting).getVisibility());
		assertTrue(Loop.until(() -> RenderService.class.getName().equals(nextService(false)), 5000));
		RenderService.setState(ServiceState.STOPED);
		// The test sets STOPED itself before it waits for the start that completes the restart.
		assertTrue(Loop.until(() -> RenderService.class.getName().equals(nextService(true)), 5000));
		screen.handler.sendEmptyMessage(1006);
		// After messages 1006 and 1002 have run, the restarting layout is hidden again.
		screen.handler.sendEmptyMessage(1002);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.layout_restarting).getVisibility());
		// the restart's timeout, which would restart the process, is called off
		assertNull(ReflectionHelpers.getField(screen, "timerTask"));
	}

	@Test
	public void aNewDeviceNameRestartsTheServiceUnderIt() {
		// The new name is written to the system setting before the broadcast, so the restarted
		// service and the config's nickname both pick it up.
		Settings.System.putString(app.getContentResolver(), "user_device_name", "Living Room");
		app.sendBroadcast(new Intent("com.google.android.tv.intent.action.USER_DEVICE_NAME_UPDATED"));
		assertTrue(Loop.until(() -> RenderService.class.getName().equals(nextService(true)), 5000));
		assertEquals("Living Room", app.getServerConfig().getNickname());
	}

	@Test
	public void losingTheNetworkStopsTheServiceAndItsReturnStartsItAgain() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.DISCONNECTED);
		// No active network and a running service, so the disconnected-wifi broadcast makes the
		// application stop the service.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		serviceRunning(true);
		app.onNetworkChanged(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		assertTrue(Loop.until(() -> RenderService.class.getName().equals(nextService(false)), 5000));

		// The service is now not running and wifi is connected, so the broadcast starts it.
		serviceRunning(false);
		NetworkInfo back = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(back);
		app.onNetworkChanged(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, back));
		assertTrue(Loop.until(() -> RenderService.class.getName().equals(nextService(true)), 5000));
	}

	@Test
	public void aForcedUpgradeKeepsTheServiceStoppedAndShowsThePrompt() throws Exception {
		VendorServer.start();
		VendorServer.offerUpgrade(1000, true);
		UpgradeManager upgrade = UpgradeManager.getInstance();
		upgrade.start(app);
		// Waits until the manager has a pending notice and is no longer checking; the APK must
		// also be downloaded.
		assertTrue(Loop.until(() -> upgrade.getPendingNotify() && !upgrade.getChecking(), 10000));
		assertTrue(upgrade.isApkDownloaded());
		// A service created while a forced upgrade is pending stops itself once the looper idles.
		ServiceController<RenderService> service = Robolectric.buildService(RenderService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Views added through the window manager are searched for a visible force_layout, which is
		// the prompt.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		assertTrue(windows.getViews().stream().anyMatch(view -> view.findViewById(R.id.force_layout) != null
				&& view.findViewById(R.id.force_layout).getVisibility() == View.VISIBLE));
	}

	@Test
	public void aCrashIsWrittenToCrashLogBeforeTheProcessEnds() throws Exception {
		SecurityManager none = System.getSecurityManager();
		// Synchronized because the crash thread adds to it while the test thread polls it.
		List<Integer> exits = Collections.synchronizedList(new ArrayList<>());
		// Allows every permission except exit: the exit status is recorded and a SecurityException
		// is thrown, so the crash handler's attempt to end the process does not end the test's
		// JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("the test keeps its process");
			}
		});
		try {
			// The crash is raised on its own thread, and the SecurityException from the exit
			// attempt ends only that thread.
			Thread crashed = new Thread(() -> CrashHandler.getInstance().uncaughtException(Thread.currentThread(),
					new IllegalStateException("boom")));
			crashed.start();
			File log = app.getFileStreamPath("crash.log");
			// The log is read only after the exit attempt, which shows it was written before the
			// process would have ended.
			assertTrue(Loop.until(() -> !exits.isEmpty(), 10000));
			assertTrue(new String(Files.readAllBytes(log.toPath())).contains("IllegalStateException: boom"));
		} finally {
			// Restores the earlier security manager even when an assertion fails.
			System.setSecurityManager(none);
		}
	}

	@Test
	public void aDefaultNameIsReplacedByOneFromTheDevicesAddress() {
		System.setProperty("mdns.address", "127.0.0.1");
		System.setProperty("upnp.address", "127.0.0.1");
		// the name the service makes from this machine's address; the old one is any other SmartTV@1..254
		String generated = "SmartTV" + DeviceUtils.getShortIpTag();
		// The old name must differ from the generated one: if this machine's tag gives SmartTV@12,
		// the old name is SmartTV@13, otherwise it is SmartTV@12.
		String old = generated.equals("SmartTV@12") ? "SmartTV@13" : "SmartTV@12";
		Settings.System.putString(app.getContentResolver(), "user_device_name", old);
		// The config is told the name changed, so it reads the old default name from the setting
		// before the service is created.
		app.getServerConfig().deviceNameChanged(app);
		ServiceController<RenderService> service = Robolectric.buildService(RenderService.class).create();
		assertEquals(generated, app.getServerConfig().getNickname());
		service.destroy();
	}
}
