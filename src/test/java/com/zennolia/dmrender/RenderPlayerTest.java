/*
 * Opens RenderPlayerActivity as RenderService does and checks what it plays or shows and what it
 * reports back. setUp gives every ShadowMediaPlayer source a fixed length, copies the renderer's
 * description files, and installs a RenderDeviceService that records each transport command in
 * reported. It also binds RenderService so the activity's binding gets that service's binder.
 * Native graphics mode makes drawing and decoding produce real pixels, which the photo sizes and
 * the screen-pixel check rely on.
 */
package com.zennolia.dmrender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.changhong.dmr.R;
import com.common.utils.DeviceUtils;
import com.common.utils.PlayerState;
import com.zennolia.service.RenderService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.syvorix.metadata.MediaItem;
import org.syvorix.metadata.MediaResource;
import org.syvorix.metadata.RenderDeviceService;

import standin.VendorServer;
import start.Loop;

/** The DLNA player screen as RenderService opens it, reporting back through RenderService's binder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderPlayerTest {
	private DMRApplication app;
	private final List<Integer> reported = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(null);
		app = (DMRApplication) RuntimeEnvironment.getApplication();
		// MediaInfo(60000, 0) makes every data source 60000 ms long, prepared with no delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		for (String asset : new String[] { "MediaRenderer.xml", "service/AVTransport.xml", "service/ConnectionManager.xml",
				"service/RenderingControl.xml", "icons/icon.png", "icons/icon.gif" })
			DeviceUtils.copyAssetToFiles(app, "MediaRendererDevice/" + asset);
		// the renderer the player reports to, as RenderService builds it; it records what arrives
		RenderService.dlnaRenderer = new RenderDeviceService(app.getFilesDir() + "/MediaRenderer.xml") {
			@Override
			public boolean handleTransportCommand(int command, int value) {
				reported.add(command);
				// Records the command, then lets the renderer handle it as usual.
				return super.handleTransportCommand(command, value);
			}
		};
		RenderService service = Robolectric.buildService(RenderService.class).get();
		// Any bindService call for RenderService now returns the binder of this service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RenderService.class), service.onBind(null));
	}

	private static MediaItem item(String upnpClass, String title, String artist, String url) {
		MediaItem item = new MediaItem("1", title, artist, null, upnpClass);
		// An ArrayList is needed because the photo test clears and refills the resources, and a
		// singleton list can't change.
		List<MediaResource> resources = new ArrayList<>(Collections.singletonList(new MediaResource(url, "", "", "", "")));
		item.setResources(resources);
		item.setResourceUri(url);
		return item;
	}

	/** Opens the player as RenderService.startPlayback does, with the window's surface made. */
	private RenderPlayerActivity open(int type, MediaItem item) {
		Intent intent = new Intent(app, RenderPlayerActivity.class).putExtra("type", type).putExtra("item", item)
				.putExtra("file", item.getResources().get(0).getUri());
		RenderPlayerActivity activity = Robolectric.buildActivity(RenderPlayerActivity.class, intent).setup().get();
		// Robolectric makes no surface on its own, so for video the view's surface callback is
		// fired by hand.
		if (type == 1)
			Loop.surfaceCreated(activity.findViewById(R.id.videoShowView));
		// Runs the work the start posted to the main looper before the test inspects anything.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void aVideoItemPlaysAndPausePlayAndStopReportBack() {
		RenderPlayerActivity activity = open(1, item("object.item.videoItem", "Clip", null, "http://127.0.0.1:8000/clip.mp4"));
		assertTrue(reported.toString(), Loop.until(() -> reported.contains(1102), 10000));
		// another URL while this one plays starts over from preparing, and plays
		activity.player.play("http://127.0.0.1:8000/next.mp4");
		// A new URL puts the player back into PREPARING at once; the zero-delay preparation then
		// leads to STARTED.
		assertEquals(PlayerState.PREPARING, activity.player.getState());
		assertTrue(Loop.until(() -> activity.player.getState() == PlayerState.STARTED, 5000));
		// Each code sent to the handler is expected back at the renderer; after 1103 the
		// activity's playback state reads 1.
		activity.handler.sendEmptyMessage(1103);
		assertTrue(Loop.until(() -> reported.contains(1103), 5000));
		assertEquals(1, activity.getPlaybackState());
		activity.handler.sendEmptyMessage(1102);
		// The 1102 sent second must land after 1103 in reported, not merely be the 1102 from the
		// start.
		assertTrue(Loop.until(() -> reported.lastIndexOf(1102) > reported.indexOf(1103), 5000));
		activity.handler.sendEmptyMessage(1104);
		assertTrue(Loop.until(() -> reported.contains(1104), 5000));
		// The activity is not yet finishing when 1104 arrives, but is finishing soon after.
		assertFalse(activity.isFinishing());
		assertTrue(Loop.until(activity::isFinishing, 5000));
	}

	@Test
	public void ofAPhotosSeveralResolutionsThe720pOneIsShown() throws Exception {
		MediaItem item = item("object.item.imageItem.photo", "Photo", null, "");
		item.getResources().clear();
		String[] sizes = { "1920x1080", "1280x720", "1024x768" };
		// The widths 30, 40 and 50 mark the 1920x1080, 1280x720 and 1024x768 files, so the width
		// shown tells which file was picked.
		for (int i = 0; i < sizes.length; i++) {
			File photo = new File(app.getFilesDir(), sizes[i] + ".jpg");
			ImageIO.write(new BufferedImage(30 + 10 * i, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
			// Each resource carries its size text as the fourth MediaResource argument.
			item.getResources().add(new MediaResource(photo.getPath(), "", "", sizes[i], ""));
		}
		RenderPlayerActivity activity = open(3, item);
		ImageView shown = activity.findViewById(R.id.photo_two);
		assertTrue(Loop.until(() -> shown.getDrawable() instanceof BitmapDrawable, 10000));
		// the 40 pixel wide 1280x720 file, which a JPEG photo is decoded from at half size
		assertEquals(20, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aRemoteVideoShowsTheStartAdOverTheLoadingLayerThenPlays() throws Exception {
		VendorServer.start();
		// The count is read before the player opens, so only reports made by this playback are
		// counted below.
		int reports = VendorServer.reportCount();
		RenderPlayerActivity activity = open(1, item("object.item.videoItem", "Trip", null, "http://127.0.0.2:8000/trip.mp4"));
		ImageView ad = activity.findViewById(R.id.ad_view_start);
		assertTrue(Loop.until(() -> ad.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adContent).getVisibility());
		// the middle of the screen shows the stand-in's orange picture, not the dark loading layer
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The decor view is drawn into a bitmap, and its centre pixel must be strongly red with
		// little blue.
		int middle = screen.getPixel(root.getWidth() / 2, root.getHeight() / 2);
		assertTrue(Integer.toHexString(middle), Color.red(middle) > 0xC0 && Color.blue(middle) < 0x40);
		// Two more reports arrive while the ad shows, and the player has not started yet.
		assertTrue(Loop.until(() -> VendorServer.reportCount() == reports + 2, 5000));
		assertFalse(activity.player.getState() == PlayerState.STARTED);
		// the countdown ends: the ad goes and the video starts
		assertTrue(Loop.until(() -> activity.player.getState() == PlayerState.STARTED, 10000));
		assertEquals(View.INVISIBLE, ad.getVisibility());
	}

	@Test
	public void aSeekWithABadTimeIsRefusedAndTwoBacksStop() {
		RenderPlayerActivity activity = open(1, item("object.item.videoItem", "Clip", null, "http://127.0.0.1:8000/clip.mp4"));
		assertTrue(Loop.until(() -> reported.contains(1102), 5000));
		// 1105 carries the seek time as text in obj; 00:00:30 should leave the position near 30000
		// ms.
		android.os.Message seek = android.os.Message.obtain(activity.handler, 1105, "00:00:30");
		seek.sendToTarget();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(Math.abs(activity.player.getCurrentPosition() - 30000) < 1000);
		// An unparsable time is dropped; the tolerance widens to 2000 ms because playback runs on
		// for another second.
		android.os.Message.obtain(activity.handler, 1105, "half past").sendToTarget();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(Math.abs(activity.player.getCurrentPosition() - 30000) < 2000);
		// an item of no known type is refused, and the next good one still plays
		MediaItem next = item("object.item.videoItem", "Next", null, "http://127.0.0.1:8000/next.mp4");
		// arg1 carries the item type: 4 is refused, and then 1 with the same item plays it.
		android.os.Message.obtain(activity.handler, 1010, 4, 0, next).sendToTarget();
		android.os.Message.obtain(activity.handler, 1010, 1, 0, next).sendToTarget();
		assertTrue(Loop.until(() -> activity.player != null && DataSource.toDataSource("http://127.0.0.1:8000/next.mp4")
				.equals(shadowOf(activity.player.player).getDataSource()), 5000));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With the controls hidden first, one BACK does not stop playback; the second one sends
		// 1104.
		activity.controlHider.hideViews();
		activity.dispatchKeyEvent(back);
		assertFalse(reported.contains(1104));
		activity.dispatchKeyEvent(back);
		assertTrue(Loop.until(() -> reported.contains(1104), 5000));
	}

	@Test
	public void anAudioItemShowsItsTitleAndArtist() {
		RenderPlayerActivity activity = open(2, item("object.item.audioItem.musicTrack", "Song", "Singer", "http://127.0.0.1:8000/song.mp3"));
		// startsWith leaves room for text after the title or the artist.
		assertTrue(((TextView) activity.findViewById(R.id.audio_name)).getText().toString().startsWith("Song"));
		assertTrue(((TextView) activity.findViewById(R.id.audio_artist)).getText().toString().startsWith("Singer"));
	}

	@Test
	public void aPhotoIsTurnedByItsExifOrientation() throws Exception {
		File photo = new File(app.getFilesDir(), "turned.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// An 80x40 JPEG with orientation 6 in its EXIF block.
			out.write(jpegWithOrientation(80, 40, 6));
		}
		RenderPlayerActivity activity = open(3, item("object.item.imageItem.photo", "Photo", null, photo.getPath()));
		ImageView shown = activity.findViewById(R.id.photo_two);
		assertTrue(Loop.until(() -> shown.getDrawable() instanceof BitmapDrawable, 10000));
		Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// loaded landscape, shown portrait
		assertEquals(2 * bitmap.getWidth(), bitmap.getHeight());
	}

	/** A JPEG with an EXIF block whose IFD0 holds only the orientation tag (274). */
	private static byte[] jpegWithOrientation(int width, int height, int orientation) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] plain = jpeg.toByteArray();
		// 2 marker + 2 length + 6 for Exif and two zero bytes + 8 TIFF header + 2 entry count + 12
		// for one entry + 4 next-IFD offset = 36 bytes; the length field counts all but the
		// marker, 34.
		ByteBuffer exif = ByteBuffer.allocate(2 + 2 + 6 + 8 + 2 + 12 + 4);
		exif.putShort((short) 0xFFE1).putShort((short) (exif.capacity() - 2)).put("Exif\0\0".getBytes("ISO-8859-1"))
				.put(new byte[] { 'M', 'M', 0, 42 }).putInt(8).putShort((short) 1)
				.putShort((short) 274).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0).putInt(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The APP1 segment goes right after the two-byte SOI marker, ahead of the encoder's own
		// segments.
		out.write(plain, 0, 2);
		out.write(exif.array());
		out.write(plain, 2, plain.length - 2);
		return out.toByteArray();
	}
}
