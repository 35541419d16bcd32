/*
 * Starts RenderService under Robolectric on loopback, finds its MediaRenderer by SSDP, and drives
 * it over HTTP as a control point would, checking what reaches the player. Each test begins in
 * start(): the service is created, a handler that collects the messages it sends to the screen is
 * installed, search() yields the device description URL, and base keeps its scheme, host and port.
 * soap() reads that description again for each action to find the service's control URL, and
 * commandToScreen() takes player commands from toScreen. stop() destroys the service and waits for
 * it to report STOPED, so the next test begins with the service stopped.
 */
package com.zennolia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zennolia.dmrender.DMRApplication;
import com.zennolia.dmrender.RenderPlayerActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.syvorix.metadata.PlaybackStateSource;

import start.Loop;

/** A control point on loopback drives the MediaRenderer that RenderService starts. */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererTest {
	private DMRApplication app;
	private ServiceController<RenderService> service;
	/**
	 * Scheme, host and port of the description URL; the control and event paths taken from the
	 * description are appended to it.
	 */
	private String base;
	/**
	 * Description URL from the SSDP answer; soap() and the subscription test fetch it again.
	 */
	private String location;
	/**
	 * Copies of every message the service hands to the installed handler; copy-on-write, so
	 * streams over the list are not disturbed by the handler's appends.
	 */
	private final List<Message> toScreen = new CopyOnWriteArrayList<>();

	@Before
	public void start() throws Exception {
		// Clears any default handler for uncaught exceptions, so one left by an earlier test does
		// not act on this test's threads.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Set before the service is created, so code that reads these properties at start-up sees
		// loopback addresses.
		System.setProperty("mdns.address", "127.0.0.1");
		System.setProperty("upnp.address", "127.0.0.1");
		app = (DMRApplication) RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(RenderService.class).create();
		RenderService.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because the Looper recycles the original once
				// handleMessage returns and its fields would be reused.
				toScreen.add(Message.obtain(msg));
			}
		});
		// Setup fails here if no SSDP answer carries a LOCATION header.
		location = Loop.call(DlnaRendererTest::search);
		base = location.substring(0, location.indexOf("/dev/"));
		String description = Loop.call(() -> get(location));
		// The description is the assertion message, so a failure prints what the device offered.
		assertTrue(description, description.contains("<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"));
		// The advertised name must equal the nickname in the application's server config.
		assertTrue(description.contains("<friendlyName>" + app.getServerConfig().getNickname() + "</friendlyName>"));
	}

	@After
	public void stop() {
		service.destroy();
		// Allows up to 10000 ms for the service to reach STOPED after destroy.
		Loop.until(() -> RenderService.getState() == ServiceState.STOPED, 10000);
	}

	/** An SSDP M-SEARCH sent to the group from this machine; returns the answer's LOCATION. */
	private static String search() throws Exception {
		// Bound to loopback on a free port, so answers come back to this socket; each receive()
		// gives up after 1000 ms.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			socket.setSoTimeout(1000);
			byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
					+ "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
			// Up to 20 rounds of one send and one receive, about 20 s at most; a round that times
			// out, or gets an answer without LOCATION, sends again.
			for (int attempt = 0; attempt < 20; attempt++) {
				socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
				try {
					// An answer longer than 2048 bytes is cut to the buffer size.
					DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
					socket.receive(answer);
					// Case-insensitive and anchored at line starts, so "Location:" at the start of
					// any header line matches; the first such line wins.
					Matcher location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)")
							.matcher(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII));
					if (location.find())
						return location.group(1);
				} catch (java.net.SocketTimeoutException e) {
				}
			}
		}
		throw new AssertionError("no SSDP answer");
	}

	/**
	 * Whole body of a GET, decoded as UTF-8; HTTP errors surface as an IOException from
	 * openStream.
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A SOAP action; returns the answer, or "FAULT" and the HTTP code. */
	private String soap(String service, String action, String arguments) throws Exception {
		return Loop.call(() -> {
			// (?s) lets .* cross lines, and the lazy .*? takes the first controlURL after the
			// named serviceId; that URL must be a path that follows base directly. If the
			// serviceId is absent, nothing matches and the whole description comes back unchanged.
			String controlUrl = base + get(location)
					.replaceAll("(?s).*<serviceId>urn:upnp-org:serviceId:" + service + "</serviceId>.*?<controlURL>(.*?)</controlURL>.*", "$1");
			HttpURLConnection connection = (HttpURLConnection) new URL(controlUrl).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			// The value is the quoted service type, then # and the action, e.g.
			// "urn:schemas-upnp-org:service:AVTransport:1#Play".
			connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:" + service + ":1#" + action + "\"");
			try (OutputStream out = connection.getOutputStream()) {
				// Every action, RenderingControl ones included, carries InstanceID 0 ahead of the
				// caller's arguments, which must already be well-formed XML elements.
				out.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
						+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
						+ " xmlns:u=\"urn:schemas-upnp-org:service:" + service + ":1\"><InstanceID>0</InstanceID>" + arguments
						+ "</u:" + action + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
			}
			// Checked before reading the body, because getInputStream throws for codes of 400 and
			// up; a SOAP fault comes back as e.g. "FAULT 500".
			if (connection.getResponseCode() != 200)
				return "FAULT " + connection.getResponseCode();
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		});
	}

	/**
	 * Wraps a URI and its DIDL-Lite metadata; only the metadata is escaped, so it travels as text
	 * inside CurrentURIMetaData.
	 */
	private static String setUri(String uri, String metadata) {
		// & is replaced first, so the entities added after it are not escaped twice: <a&b> becomes
		// &lt;a&amp;b&gt;.
		return "<CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData>" + metadata.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;") + "</CurrentURIMetaData>";
	}

	private Intent startedPlayer() {
		// Takes the oldest activity start recorded by the shadow application and removes it, so
		// each call sees the next start.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.zennolia.dmrender.RenderPlayerActivity", intent.getComponent().getClassName());
		return intent;
	}

	/** The next player command (11xx) that reached the screen's handler. */
	private Message commandToScreen() {
		// 11xx codes are picked by integer division: 1105/100 is 11, while 1301/100 is 13 and is
		// passed over. One must arrive within 5000 ms.
		Loop.until(() -> toScreen.stream().anyMatch(m -> m.what / 100 == 11), 5000);
		// If none arrived, an empty Message with what 0 is returned, so the caller's assertEquals
		// fails instead of this line throwing.
		Message command = toScreen.stream().filter(m -> m.what / 100 == 11).findFirst().orElse(new Message());
		// Clears every recorded message, not only the one returned, so each command must be read
		// before the next action is sent.
		toScreen.clear();
		return command;
	}

	@Test
	public void aControlPointPlaysAVideoAndDrivesThePlayer() throws Exception {
		String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\"><dc:title>Clip</dc:title>"
				+ "<upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:video/mp4:*\">"
				+ "http://127.0.0.1:8000/clip.mp4</res></item></DIDL-Lite>";
		assertTrue(soap("AVTransport", "SetAVTransportURI", setUri("http://127.0.0.1:8000/clip.mp4", didl)).contains("SetAVTransportURIResponse"));
		Intent player = startedPlayer();
		// Type 1 follows from the videoItem class in the metadata; an .mp3 without metadata gives
		// 2 in a later test.
		assertEquals(1, player.getIntExtra("type", 0));
		assertEquals("http://127.0.0.1:8000/clip.mp4", player.getStringExtra("file"));

		// the player screen is up: it registers, and releases the held Play once it starts (1301)
		app.registerDMRender();
		soap("AVTransport", "Play", "<Speed>1</Speed>");
		new RenderBinder(RenderService.instance).startWorker(1301, 0);
		assertEquals(1102, commandToScreen().what);
		// Pause, Seek and Stop each give one command: 1103, then 1105 with the target time as obj,
		// then 1104.
		soap("AVTransport", "Pause", "");
		assertEquals(1103, commandToScreen().what);
		soap("AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>00:00:30</Target>");
		Message seek = commandToScreen();
		assertEquals(1105, seek.what);
		assertEquals("00:00:30", seek.obj);
		soap("AVTransport", "Stop", "");
		assertEquals(1104, commandToScreen().what);

		// From here, position and state come from this provider: 12000 ms of 60000 ms, state 2.
		RenderService.dlnaRenderer.setStateProvider(new PlaybackStateSource() {
			public int getPosition() {
				return 12000;
			}

			public int getPlaybackState() {
				return 2;
			}

			public int getDuration() {
				return 60000;
			}
		});
		String position = soap("AVTransport", "GetPositionInfo", "");
		// 60000 ms is reported as 00:01:00 and 12000 ms as 00:00:12.
		assertTrue(position, position.contains("<TrackDuration>00:01:00</TrackDuration>") && position.contains("<RelTime>00:00:12</RelTime>"));
		// Provider state 2 is reported as PLAYING.
		assertTrue(soap("AVTransport", "GetTransportInfo", "").contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
	}

	@Test
	public void renderingControlSetsTheVolumeAndMuteThroughThePlayerInFront() throws Exception {
		// Every media source opens as a 60000 ms clip with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// bindService for RenderService now returns the service's own binder, so the player
		// activity built below connects to the service started in start().
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RenderService.class), service.get().onBind(null));
		soap("AVTransport", "SetAVTransportURI", setUri("http://127.0.0.1:8000/song.mp3", ""));
		// The player is built from the intent that SetAVTransportURI produced and taken through
		// create to resume.
		Robolectric.buildActivity(RenderPlayerActivity.class, startedPlayer()).setup();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume starts at 0, so the later check sees the change that SetVolume made.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		// DesiredVolume 35 becomes a share of the stream's maximum, truncated: with a maximum of
		// 15 that is 5.25, so 5.
		int level = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.35);

		soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>35</DesiredVolume>");
		assertTrue(Loop.until(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == level, 5000));
		assertTrue(soap("RenderingControl", "GetVolume", "<Channel>Master</Channel>").contains("<CurrentVolume>" + level + "</CurrentVolume>"));
		// DesiredMute 1 mutes the music stream, and GetMute then reports 1.
		soap("RenderingControl", "SetMute", "<Channel>Master</Channel><DesiredMute>1</DesiredMute>");
		assertTrue(Loop.until(() -> audio.isStreamMute(AudioManager.STREAM_MUSIC), 5000));
		assertTrue(soap("RenderingControl", "GetMute", "<Channel>Master</Channel>").contains("<CurrentMute>1</CurrentMute>"));
	}

	@Test
	public void aUriWithoutMetadataIsPlayedByItsExtensionAndNothingAtAllIsAFault() throws Exception {
		// Without metadata, the player type comes from the .mp3 extension.
		soap("AVTransport", "SetAVTransportURI", setUri("http://127.0.0.1:8000/song.mp3", ""));
		assertEquals(2, startedPlayer().getIntExtra("type", 0));
		// An empty URI is refused with a non-200 answer, and so is Record.
		assertTrue(soap("AVTransport", "SetAVTransportURI", setUri("", "")).startsWith("FAULT"));
		assertTrue(soap("AVTransport", "Record", "").startsWith("FAULT"));
	}

	@Test
	public void aSubscriberGetsTheLastChangeWhenThePlayerReportsItsState() throws Exception {
		List<String> notified = new CopyOnWriteArrayList<>();
		// Acts as the control point's event receiver: loopback, a free port, a backlog of 5.
		ServerSocket subscriber = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread receiver = new Thread(() -> {
			try {
				// Stores each NOTIFY in full and answers 200 with an empty body; the loop ends
				// when accept throws after subscriber is closed in finally.
				while (true) {
					try (Socket notify = subscriber.accept()) {
						notified.add(Loop.readMessage(notify.getInputStream()));
						notify.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					}
				}
			} catch (Exception closed) {
			}
		});
		receiver.start();
		try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), Integer.parseInt(base.replaceAll(".*:", "")))) {
			String eventPath = get(location)
					.replaceAll("(?s).*<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>.*?<eventSubURL>(.*?)</eventSubURL>.*", "$1");
			// CALLBACK names the receiver's port; TIMEOUT asks for 300 s.
			String answer = Loop.request(socket, "SUBSCRIBE " + eventPath + " HTTP/1.1\r\nHost: 127.0.0.1\r\nCALLBACK: <http://127.0.0.1:"
					+ subscriber.getLocalPort() + "/>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n", new byte[0]);
			// Upper-cased so the SID header matches whatever case the service writes it in.
			assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.toUpperCase().contains("SID: UUID:"));
			// Reports playing with a duration of 65000 ms, which the event must carry as 00:01:05.
			new RenderBinder(RenderService.instance).startWorker(1102, 65000);
			// \W* lets non-word characters such as quotes stand between val= and the value; the
			// event has 10000 ms to arrive.
			assertTrue(notified.toString(), Loop.until(() -> notified.stream().anyMatch(n -> n.contains("LastChange")
					&& n.matches("(?s).*TransportState val=\\W*PLAYING.*CurrentTrackDuration val=\\W*00:01:05.*")), 10000));
		} finally {
			// Closing the server socket also ends the receiver thread.
			subscriber.close();
		}
	}
}
