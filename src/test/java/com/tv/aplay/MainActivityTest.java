/*
 * Drives MainActivity under Robolectric in two tests. The first launches it as the launcher would
 * and renames the device through key presses on the name row. The second calls the name checks
 * directly. Keys go through press, which sends each code as a down and then an up event, and edit
 * builds on press. toastShows finds a toast by its text among the windows the shadow window
 * manager holds.
 */
package com.tv.aplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.changhong.dmr.R;
import com.zennolia.dmrender.DMRApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import start.Loop;

/** The other version's main screen, opened as the start opens it, with the remote's keys. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The cast needs the manifest's application class to be DMRApplication; its server config's
	 * nickname is the name the screen must show first.
	 */
	private final DMRApplication app = (DMRApplication) RuntimeEnvironment.getApplication();
	private MainActivity screen;

	private void press(int... codes) {
		for (int code : codes) {
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	/** Opens the row, clears the name with DEL and types the keys. */
	private void edit(int... codes) {
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Deletes one character per press until the field is empty, so the typed keys never append
		// to the old name.
		while (screen.deviceNameEdit.length() > 0)
			press(KeyEvent.KEYCODE_DEL);
		press(codes);
	}

	private boolean toastShows(int text) {
		// A toast shows up as a window view holding R.id.toast_info; any such window whose text
		// equals the resource's string counts.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return windows.getViews().stream().anyMatch(view -> view.findViewById(R.id.toast_info) != null
				&& app.getString(text).equals(((TextView) view.findViewById(R.id.toast_info)).getText().toString()));
	}

	@Test
	public void theNameRowTakesATypedNameAndRefusesAnEmptyOne() {
		screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName())).setup().get();
		// Leaves touch mode, so the name row can take focus through requestFocus and the key
		// events reach it as they would from a remote.
		screen.getWindow().getDecorView().getViewRootImpl().touchModeChanged(false);
		String name = app.getServerConfig().getNickname();
		assertEquals(name, screen.deviceName.getText().toString());
		assertTrue(screen.findViewById(R.id.dev_name).requestFocus());

		// a character that leaves no letter or digit is taken back out, and the empty name refused
		edit(KeyEvent.KEYCODE_SLASH);
		// SLASH is typed, yet the field ends empty, so the character is removed as the text
		// changes.
		assertEquals("", screen.deviceNameEdit.getText().toString());
		press(KeyEvent.KEYCODE_ENTER);
		assertTrue(Loop.until(() -> toastShows(R.string.setting_server_name_illegal), 5000));
		assertEquals(name, screen.deviceNameEdit.getText().toString());
		assertEquals(name, screen.deviceName.getText().toString());
		// The refused name writes nothing to the system setting.
		assertNull(Settings.System.getString(app.getContentResolver(), "user_device_name"));

		edit(KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_2);
		press(KeyEvent.KEYCODE_ENTER);
		assertTrue(Loop.until(() -> toastShows(R.string.service_name_modify), 5000));
		// The accepted name is stored under the system setting's key as well as shown on the row.
		assertEquals("den2", Settings.System.getString(app.getContentResolver(), "user_device_name"));
		assertEquals("den2", screen.deviceName.getText().toString());
		assertFalse(screen.editing);
		// a name from the system's settings hides the row
		assertTrue(Loop.until(() -> screen.findViewById(R.id.dev_name).getVisibility() == View.INVISIBLE, 5000));
	}

	@Test
	public void nameRules() {
		screen = Robolectric.buildActivity(MainActivity.class).get();
		// Letters and digits pass; a hyphen or only punctuation fail, and MainSettingActivity
		// gives the same answer for TV-1.
		assertTrue(screen.isValidName("TV1", false));
		assertFalse(screen.isValidName("TV-1", false));
		assertFalse(Robolectric.buildActivity(MainSettingActivity.class).get().isValidName("TV-1", false));
		assertFalse(screen.isValidName("!!", false));
		// The length limit is pinned from both sides: 16 ASCII characters pass and 17 fail, while
		// 10 of these Chinese characters pass and 11 fail.
		assertTrue(screen.isNameLengthValid("sixteen-chars-ok"));
		assertFalse(screen.isNameLengthValid("seventeen-chars-x"));
		assertTrue(screen.isNameLengthValid("客厅的电视机一二三四"));
		assertFalse(screen.isNameLengthValid("客厅的电视机一二三四x"));
	}
}
