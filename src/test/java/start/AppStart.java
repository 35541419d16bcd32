/*
 * Drives the app inside one Robolectric test for a set wall-clock time, doing the host's part.
 * run() ticks every 20 ms: it advances the paused main looper by the time that passed, creates or
 * destroys the services the app started or stopped, launches the activities the app started and
 * retires finished ones, then sends keys that a stdin reader thread queued. activities is the back
 * stack with the front screen last, and services maps class names to controllers; overlays(),
 * screenshot() and the running-services list given to ActivityManager all read them. A screenshot
 * follows each launch, key, state change and overlay change.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zennolia.service.RenderService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import standin.VendorServer;

/**
 * Runs the app as Android would, for -Dstart.seconds: Robolectric creates the application from the
 * manifest, and this class does the rest of the host's part. It delivers BOOT_COMPLETED, opens the
 * launcher (or -Dstart.activity), creates, resumes, pauses and destroys the activities and services
 * that the app starts or stops, runs the main looper in step with the clock, prints each activity
 * start and service state, writes a PNG of the screen to target/screens after each change, and
 * hands key names read from standard input (BACK, DPAD_CENTER, ...) to the screen in front.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication host = shadowOf(app);
	/**
	 * Back stack: the screen in front is last, and those under it are stopped but not destroyed.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * Keyed by class name, so a second start of the same service reuses its controller; insertion
	 * order is kept for the running-services list.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * Filled by the stdin reader thread and drained on the test thread once per tick.
	 */
	private final LinkedBlockingQueue<String> keys = new LinkedBlockingQueue<>();
	private final File screens = new File("target/screens");
	/**
	 * Numbers the PNG files, starting at 001.
	 */
	private int screenCount;
	/**
	 * Last values printed, compared each tick to detect a change of service state or of the
	 * overlay count.
	 */
	private Object lastState;
	private int lastOverlays;
	/**
	 * Wall-clock time in ms when the delayed screenshot is due; 0 means none is pending.
	 */
	private long nextShot;

	@Test
	public void run() throws Exception {
		// Set before the boot broadcast, so the services it leads to see loopback addresses.
		System.setProperty("mdns.address", "127.0.0.1");
		System.setProperty("upnp.address", "127.0.0.1");
		ShadowLog.stream = System.out;
		// the device plays whatever it is given: a minute of media, ready at once
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the device's ALAC decoder, which Robolectric lacks: it hands the frames on as they come
		ShadowMediaCodec.addDecoder("audio/alac", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
		// Started before any screen opens; offerUpgrade receives upgrade.version (default 0) and
		// upgrade.forced (default false).
		VendorServer.start();
		VendorServer.offerUpgrade(Integer.getInteger("upgrade.version", 0), Boolean.getBoolean("upgrade.forced"));
		screens.mkdirs();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line = in.readLine(); line != null; line = in.readLine())
					keys.add(line.trim());
			} catch (Exception e) {
			}
		});
		// A daemon thread, so a reader blocked on standard input does not keep the JVM alive; the
		// end of input ends it.
		reader.setDaemon(true);
		reader.start();

		// Boot is delivered first, so any services it starts are queued before the launcher screen
		// is set up.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, System.getProperty("start.activity", "com.tv.aplay.MainSettingActivity")));

		// start.seconds defaults to 600, giving a run of 600000 ms.
		long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 600);
		long last = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			long now = System.currentTimeMillis();
			// The looper is paused, so its clock moves only here; advancing it by the wall time
			// since the last tick keeps posted delays at real pace, e.g. 20 ms of sleep plus 6 ms
			// of work idles it for 26 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			manageServices();
			manageActivities();
			for (String key = keys.poll(); key != null; key = keys.poll())
				press(key);
			if (nextShot > 0 && now >= nextShot) {
				nextShot = 0;
				screenshot();
			}
			Object state = RenderService.getState();
			int overlays = overlays().size();
			// Compared by reference; either change prints the new values and takes a screenshot.
			if (state != lastState || overlays != lastOverlays) {
				System.out.println("START service state " + state + ", overlay windows " + overlays);
				lastState = state;
				lastOverlays = overlays;
				screenshot();
			}
		}
		System.out.println("START done after " + Long.getLong("start.seconds", 600) + " s");
	}

	private void launch(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		// Only explicit intents for this package are handled; an implicit intent has no component
		// and is logged and dropped.
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			System.out.println("START intent for another app, not handled: " + intent);
			return;
		}
		Bundle extras = intent.getExtras();
		System.out.println("START activity " + component.getClassName() + " " + (extras == null ? "{}" : extras.toString()));
		// The screen below is paused and stopped but kept, to be restarted when the new one
		// finishes.
		if (!activities.isEmpty())
			top().pause().stop();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
		// setup() takes the new activity through create, start and resume, and into view.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		activities.add(controller);
		shown(controller.get());
		// and once more when a pre-roll ad or a loaded picture has had time to show
		nextShot = System.currentTimeMillis() + 2000;
	}

	/** What the window system does for a screen that comes to the front. */
	private void shown(Activity activity) {
		// a remote, not a touch screen: focus moves with the keys
		View root = activity.getWindow().getDecorView();
		root.getViewRootImpl().touchModeChanged(false);
		root.requestFocus();
		// Loop.surfaceCreated is called for every SurfaceView in the tree, found depth first.
		for (SurfaceView surface : surfaces(root, new ArrayList<SurfaceView>()))
			Loop.surfaceCreated(surface);
		// The task list holds only this activity, so ActivityManager reports it as the top of the
		// only task.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		tasks.add(task);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
		// Runs work posted during the launch before the screen is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		screenshot();
	}

	/**
	 * Depth-first walk that adds to the list passed in and returns that same list.
	 */
	private static List<SurfaceView> surfaces(View view, List<SurfaceView> found) {
		if (view instanceof SurfaceView)
			found.add((SurfaceView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				surfaces(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	private ActivityController<? extends Activity> top() {
		// Callers check that activities is not empty first; on an empty list this throws.
		return activities.get(activities.size() - 1);
	}

	private void manageActivities() throws Exception {
		// Launches every start recorded since the last tick, in order, and each becomes the new
		// front screen.
		for (Intent intent = host.getNextStartedActivity(); intent != null; intent = host.getNextStartedActivity())
			launch(intent);
		boolean changed = false;
		// Iterates over a copy because finished controllers are removed from activities.
		for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
			if (controller.get().isFinishing()) {
				// Only the front screen is still resumed; those below were already paused and
				// stopped by launch().
				boolean wasTop = controller == top();
				System.out.println("START activity finished " + controller.get().getClass().getName());
				if (wasTop)
					controller.pause().stop();
				controller.destroy();
				activities.remove(controller);
				// The front screen is last in the copy, so it is checked last, and changed ends
				// true only when it finished.
				changed = wasTop;
			}
		}
		if (changed && !activities.isEmpty()) {
			// The new front screen is restarted, resumed and shown again; with none left, only a
			// screenshot of an empty screen is taken.
			top().restart().resume();
			shown(top().get());
		} else if (changed) {
			screenshot();
		}
	}

	private void manageServices() throws Exception {
		// A service is created once per class name; every start, the first included, then gets
		// startCommand with flags 0 and start id 1.
		for (Intent intent = host.getNextStartedService(); intent != null; intent = host.getNextStartedService()) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				controller = Robolectric.buildService(type, intent);
				services.put(name, controller);
				// Updated before create(), so the service already appears as running during its
				// own onCreate.
				runningServicesChanged();
				System.out.println("START service created " + name);
				controller.create();
				// Registers the service's binder, so a later bindService to this component
				// receives it.
				host.setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
			}
			controller.startCommand(0, 1);
		}
		// Services stopped with stopService are destroyed here; those that called stopSelf are
		// found through their shadow below.
		for (Intent intent = host.getNextStoppedService(); intent != null; intent = host.getNextStoppedService())
			destroy(intent.getComponent().getClassName());
		// Iterates over a copy of the entries, since destroy() removes from services.
		for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet()))
			if (shadowOf(entry.getValue().get()).isStoppedBySelf())
				destroy(entry.getKey());
	}

	private void destroy(String name) {
		// Removed first, so the running list written next no longer holds it; a name not in the
		// map is ignored.
		ServiceController<? extends Service> controller = services.remove(name);
		if (controller != null) {
			System.out.println("START service destroyed " + name);
			runningServicesChanged();
			controller.destroy();
		}
	}

	private void runningServicesChanged() {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app.getPackageName(), name);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	private void press(String name) {
		// Key names map to codes by prefix: "back" becomes KEYCODE_BACK and "dpad_center"
		// KEYCODE_DPAD_CENTER; an unknown name gives KEYCODE_UNKNOWN.
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
		if (code == KeyEvent.KEYCODE_UNKNOWN || activities.isEmpty()) {
			System.out.println("START key not sent: " + name);
			return;
		}
		Activity activity = top().get();
		// a window over the screen that takes focus (the upgrade prompt) takes the keys, as on the device
		View prompt = null;
		// Of the overlays without FLAG_NOT_FOCUSABLE, the last in the window list takes the keys.
		for (View overlay : overlays())
			if ((((WindowManager.LayoutParams) overlay.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)
				prompt = overlay;
		View focus = prompt == null ? activity.getCurrentFocus() : prompt.findFocus();
		// Focus is logged by resource entry name when the view has an id; otherwise the view
		// itself, or null, is printed.
		System.out.println("START key " + name + " to " + (prompt == null ? "" : "a window over ") + activity.getClass().getName()
				+ ", focus on " + (focus == null || focus.getId() == View.NO_ID ? focus : activity.getResources().getResourceEntryName(focus.getId())));
		// Each key is sent as a press followed by a release.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			if (prompt == null)
				activity.dispatchKeyEvent(new KeyEvent(action, code));
			else
				prompt.dispatchKeyEvent(new KeyEvent(action, code));
		}
		// Runs what the key posted before the screenshot is taken.
		shadowOf(Looper.getMainLooper()).idle();
		screenshot();
	}

	/** The windows that are no screen's own: notices, the upgrade prompt. */
	private List<View> overlays() {
		// Every view added to the window manager, minus the decor views of the tracked activities.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		List<View> overlays = new ArrayList<>(windows.getViews());
		for (ActivityController<? extends Activity> controller : activities)
			overlays.remove(controller.get().getWindow().getDecorView());
		return overlays;
	}

	/** The screen in front, with the overlay windows (notices, the upgrade prompt) over it. */
	private void screenshot() {
		try {
			// 1280x720 pixels, matching the w1280dp-h720dp configuration at mdpi, where one dp is
			// one pixel.
			Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			String name = "none";
			if (!activities.isEmpty()) {
				View root = top().get().getWindow().getDecorView();
				root.draw(canvas);
				name = top().get().getClass().getSimpleName();
			}
			for (View overlay : overlays()) {
				// A window not yet laid out has width 0 and is skipped.
				if (overlay.getWidth() == 0)
					continue;
				canvas.save();
				// Centres the window: a 400x200 overlay is drawn from (440, 260).
				canvas.translate((1280 - overlay.getWidth()) / 2f, (720 - overlay.getHeight()) / 2f);
				overlay.draw(canvas);
				canvas.restore();
			}
			// Files sort in capture order: the seventh shot, taken with MainSettingActivity in
			// front, is 007-MainSettingActivity.png.
			File file = new File(screens, String.format("%03d-%s.png", ++screenCount, name));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("START screen " + file.getPath());
		} catch (Exception e) {
			// Failures are printed rather than thrown, so the run loop goes on.
			System.out.println("START screenshot failed: " + e);
		}
	}
}
