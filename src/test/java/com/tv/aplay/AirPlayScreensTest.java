/*
 * Hands requests straight to the application's MainHandler and checks which screen it starts. Each
 * test then builds that screen from the captured intent under Robolectric and drives it with
 * further requests and keys. Idling the main looper runs the tasks the screens post. The media
 * provider set up here gives every source a 60-second length, and the start, seek and key
 * positions are computed from it.
 */
package com.tv.aplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.changhong.dmr.R;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.AudioStartCommand;
import com.tv.aplay.protocol.message.CommandState;
import com.tv.aplay.protocol.message.ConnectionClosedMessage;
import com.tv.aplay.protocol.message.PhotoItem;
import com.tv.aplay.protocol.message.RateCommand;
import com.tv.aplay.protocol.message.SeekCommand;
import com.tv.aplay.protocol.message.TrackInfo;
import com.tv.aplay.protocol.message.VideoItem;
import com.zennolia.dmrender.DMRApplication;

import java.time.Duration;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import start.Loop;

/** The AirPlay screens as MainHandler opens them for the sender's requests. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayScreensTest {
	private DMRApplication app;

	@Before
	public void setUp() {
		// Clears any default uncaught-exception handler a previous test left behind.
		Thread.setDefaultUncaughtExceptionHandler(null);
		app = (DMRApplication) RuntimeEnvironment.getApplication();
		// Each data source reports a 60000 ms duration and no preparation delay, so a start
		// fraction of 0.5 lands at 30000 ms.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** As PostUtil hands a request to MainHandler, with the lock its waiter would hold. */
	private void receive(AirPlayRequest request) {
		// A fresh lock and condition, like the ones a waiting thread supplies, so the handler has
		// something to signal.
		ReentrantLock lock = new ReentrantLock();
		request.setLock(lock);
		request.setCondition(lock.newCondition());
		Message message = Message.obtain();
		message.obj = request;
		// handleMessage runs synchronously on the test thread, so any result the handler sets can
		// be read as soon as receive returns.
		app.getMainHandler().handleMessage(message);
	}

	private Intent started(String screen) {
		// Pops the next started activity; if there is none, intent is null and the test fails on
		// getComponent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen, intent.getComponent().getClassName());
		return intent;
	}

	private static VideoItem video(String url, float start) {
		VideoItem item = new VideoItem();
		item.setUrl(url);
		item.setStartPosition(start);
		return item;
	}

	private VideoActivity playVideo() {
		// 0.5 is a fraction: half of the 60000 ms length gives the 30000 ms checked below.
		receive(video("http://127.0.0.1:8000/a.mp4", 0.5f));
		Intent intent = started("com.tv.aplay.VideoActivity");
		assertEquals("http://127.0.0.1:8000/a.mp4", intent.getStringExtra("VideoUrl"));
		VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		Loop.surfaceCreated(activity.findViewById(R.id.videoShowView));
		// Runs what the screen posted while it started, so playback has begun by the time the
		// activity is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void theSendersPlayRateScrubAndStopReachTheVideoScreen() {
		VideoActivity activity = playVideo();
		assertTrue(activity.player.isPlaying());
		// The window allows up to a second of play between the start and the check.
		assertTrue(activity.player.getPosition() >= 30000 && activity.player.getPosition() < 31000);

		RateCommand pause = new RateCommand();
		pause.setRate(0);
		receive(pause);
		assertFalse(activity.player.isPlaying());

		SeekCommand seek = new SeekCommand();
		seek.setPosition(20);
		receive(seek);
		assertEquals(CommandState.SUCCESS, seek.getState());
		// The position is read only after the clock moves 600 ms, so work the screen posts after
		// the seek within that delay has run; 20 s becomes 20000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(20000, activity.player.getPosition());

		// A message is not silent by default, so the video screen is told to finish.
		receive(new ConnectionClosedMessage());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNewPlayIntentAfterAPauseAndResumePlaysItsVideo() {
		VideoActivity activity = playVideo();
		// The pause and resume come first, so the new URL must replace the one already loaded in a
		// resumed screen.
		activity.onPause();
		activity.onResume();
		// as the system hands a new intent to the resumed screen
		activity.onNewIntent(new Intent().putExtra("VideoUrl", "http://127.0.0.1:8000/b.mp4").putExtra("StartPosition", 0f));
		shadowOf(Looper.getMainLooper()).idle();
		// The private mediaPlayer field is read by reflection so its data source can be compared
		// with the new URL.
		MediaPlayer player = ReflectionHelpers.getField(activity.player, "mediaPlayer");
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/b.mp4"), shadowOf(player).getDataSource());
		assertTrue(activity.player.isPlaying());
	}

	@Test
	public void leftAndRightWithTheBarHiddenSeekFiveSecondsAPress() {
		VideoActivity activity = playVideo();
		RateCommand pause = new RateCommand();
		pause.setRate(0);
		// Paused first, so the position changes only through the key presses and can be compared
		// exactly.
		receive(pause);
		activity.controlHelper.hideViews();
		int position = activity.player.getPosition();
		for (int i = 0; i < 3; i++)
			activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Three RIGHT presses of 5000 ms each give position + 15000.
		assertTrue(Loop.until(() -> activity.player.getPosition() == position + 15000, 5000));
		// a seek shows the bar again; with the bar shown, LEFT moves the focus instead
		activity.controlHelper.hideViews();
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// One LEFT press takes 5000 ms back: 15000 - 5000 = 10000 above the start.
		assertTrue(Loop.until(() -> activity.player.getPosition() == position + 10000, 5000));
	}

	@Test
	public void aPhotoIsShownAndTwoBacksWithinThreeSecondsLeave() {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		PhotoItem photo = new PhotoItem();
		photo.setBitmap(bitmap);
		receive(photo);
		ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class,
				started("com.tv.aplay.PhotoActivity")).setup();
		PhotoActivity activity = controller.get();
		ImageView shown = activity.findViewById(R.id.photo_two);
		// The view holds the same Bitmap instance, not a copy.
		assertSame(bitmap, ((BitmapDrawable) shown.getDrawable()).getBitmap());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// 3100 ms is longer than the three-second window, so the next BACK counts as a first press
		// again and the screen stays; the BACK after it is the second within the window and
		// finishes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thePhotoScreenOpenedWithNoPhotoKeepsLoadingUntilOneComes() {
		// With no screenshot stored on the application, the screen has nothing to show when it
		// opens.
		app.setScreenshot(null);
		PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
		assertNull(((ImageView) activity.findViewById(R.id.photo_two)).getDrawable());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aVideoThatComesDuringPhotosOpensOnceThePhotoScreenHasGone() {
		PhotoItem photo = new PhotoItem();
		photo.setBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		receive(photo);
		ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class,
				started("com.tv.aplay.PhotoActivity")).setup();
		receive(video("http://127.0.0.1:8000/b.mp4", 0));
		// The video request first finishes the photo screen and starts nothing while that screen
		// is still there.
		assertTrue(controller.get().isFinishing());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// The video screen starts with the new URL only after the photo screen has paused and
		// stopped.
		controller.pause().stop();
		assertEquals("http://127.0.0.1:8000/b.mp4", started("com.tv.aplay.VideoActivity").getStringExtra("VideoUrl"));
	}

	@Test
	public void theAudioScreenOpensForARaopSessionAndShowsTheTrack() {
		receive(new AudioStartCommand(false));
		AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, started("com.tv.aplay.AudioActivity"))
				.setup().get();
		// The track arrives after the screen is set up, so the screen receives it through
		// MainHandler and not through its intent.
		receive(new TrackInfo("Song", "Singer"));
		// a name wider than its view gets an invisible character after it
		assertTrue(((TextView) activity.findViewById(R.id.audio_name)).getText().toString().startsWith("Song"));
		assertTrue(((TextView) activity.findViewById(R.id.audio_artist)).getText().toString().startsWith("Singer"));
	}
}
