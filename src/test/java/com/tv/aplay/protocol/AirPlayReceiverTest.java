/*
 * Starts the AirPlay service through the application's ProtocolModel and talks to it as a sender
 * would. It sends HTTP requests on the port getAirplayDevice reports, upgrades an event connection
 * with /reverse, and reads the announced services with a JmDNS client on loopback. stop shuts the
 * service down and then waits for the model to report itself closed.
 */
package com.tv.aplay.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.tv.aplay.http.AirPlayHttpServer;
import com.tv.aplay.http.AirPlaySession;
import com.tv.aplay.protocol.message.CommandState;
import com.zennolia.dmrender.DMRApplication;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import start.Loop;

/** The AirPlay receiver as the service starts it: HTTP on 7000 and the mDNS records. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayReceiverTest {
	private ProtocolModel model;
	private DMRApplication app;

	@Before
	public void start() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(null);
		System.setProperty("mdns.address", "127.0.0.1");
		app = (DMRApplication) RuntimeEnvironment.getApplication();
		model = app.getProtocolModel();
		model.startAirPlayService();
	}

	@After
	public void stop() {
		model.stopAirPlayService();
		assertTrue(Loop.until(model::isClosed, 15000));
	}

	private Socket connect() throws Exception {
		return new Socket("127.0.0.1", model.getAirplayDevice().getPort());
	}

	@Test
	public void serverInfoAndTheMdnsRecordsAnnounceTheReceiver() throws Exception {
		try (Socket socket = connect()) {
			String answer = Loop.request(socket, "GET /server-info HTTP/1.1\r\n", new byte[0]);
			assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
			// The features value and the plist layout, with CR LF between key and string, are
			// matched as exact text.
			assertTrue(answer, answer.contains("<key>features</key>\r\n<string>0x100029FF</string>"));
			assertTrue(answer, answer.contains("<key>deviceid</key>"));
			assertTrue(answer, answer.contains("\r\nContent-Type: text/x-apple-plist+xml\r\n"));
			// The Date header must take the form three-letter day, two-digit day of month,
			// three-letter month, four-digit year, hh:mm:ss and GMT.
			assertTrue(answer, answer.matches("(?s).*\r\nDate: \\w{3}, \\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT\r\n.*"));
		}
		try (JmDNS client = JmDNS.create(InetAddress.getByName("127.0.0.1"))) {
			String name = model.getAirplayDevice().getName();
			ServiceInfo airplay = find(client.list("_airplay._tcp.local.", 10000), name);
			assertEquals(model.getAirplayDevice().getPort(), airplay.getPort());
			assertEquals(model.getAirplayDevice().getProperties().get("deviceid"), airplay.getPropertyString("deviceid"));
			// The RAOP instance name is the deviceid with its colons removed, an @ and the AirPlay
			// name; deviceid AA:BB with name TV would give AABB@TV.
			String mac = ((String) model.getAirplayDevice().getProperties().get("deviceid")).replace(":", "");
			assertEquals("0,1", find(client.list("_raop._tcp.local.", 10000), mac + "@" + name).getPropertyString("cn"));
		}
	}

	private static ServiceInfo find(ServiceInfo[] found, String name) {
		for (ServiceInfo info : found)
			if (info.getName().equals(name))
				return info;
		// Lists every name found, so a failed lookup shows what was announced.
		throw new AssertionError(name + " not in " + java.util.Arrays.toString(found));
	}

	@Test
	public void playOpensTheVideoScreenAndIsAnsweredWhenTheScreenReplies() throws Exception {
		try (Socket socket = connect()) {
			byte[] body = "Start-Position: 0.5\nContent-Location: http://127.0.0.1:8000/a.mp4\n".getBytes(StandardCharsets.UTF_8);
			// The POST is written without reading a reply, because the receiver answers only after
			// the screen's reply further down.
			Loop.call(() -> {
				socket.getOutputStream().write(("POST /play HTTP/1.1\r\nContent-Type: text/parameters\r\nContent-Length: "
						+ body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				socket.getOutputStream().write(body);
				return null;
			});
			Intent[] started = new Intent[1];
			assertTrue(Loop.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
			assertEquals("com.tv.aplay.VideoActivity", started[0].getComponent().getClassName());
			assertEquals("http://127.0.0.1:8000/a.mp4", started[0].getStringExtra("VideoUrl"));
			assertEquals(0.5f, started[0].getFloatExtra("StartPosition", 0), 0);
			// the screen replies once it plays; only then is the sender answered
			app.getReplyDispatcher().dispatchReply(100, CommandState.SUCCESS);
			assertTrue(Loop.call(() -> Loop.readMessage(socket.getInputStream())).startsWith("HTTP/1.1 200"));
			// an iTunes sender gets two-byte line breaks, all of them counted
			String scrub = Loop.request(socket, "GET /scrub HTTP/1.1\r\nUser-Agent: iTunes/12.0\r\n", new byte[0]);
			// Both duration and position read 0.0 here.
			assertTrue(scrub, scrub.endsWith("duration: 0.0\r\nposition: 0.0"));
			// An unknown path gets 404, while DELETE on the known /photo path gets 405.
			String unknown = Loop.request(socket, "GET /nothing HTTP/1.1\r\n", new byte[0]);
			assertTrue(unknown.startsWith("HTTP/1.1 404"));
			String method = Loop.request(socket, "DELETE /photo HTTP/1.1\r\n", new byte[0]);
			assertTrue(method.startsWith("HTTP/1.1 405"));
		}
	}

	@Test
	public void aPhotoIsShownAndTheReverseChannelGetsTheStateEvents() throws Exception {
		try (Socket events = connect(); Socket control = connect()) {
			String upgrade = Loop.request(events, "POST /reverse HTTP/1.1\r\nUpgrade: PTTH/1.0\r\nX-Apple-Purpose: event\r\n", new byte[0]);
			// The 101 answer switches this connection to carrying events from the receiver.
			assertTrue(upgrade, upgrade.startsWith("HTTP/1.1 101"));

			// a second event connection that closes leaves the first one its events
			try (Socket second = connect()) {
				Loop.request(second, "POST /reverse HTTP/1.1\r\nUpgrade: PTTH/1.0\r\nX-Apple-Purpose: event\r\nUser-Agent: MediaControl/1.0\r\n", new byte[0]);
			}
			// The live session is reached through the private fields playbackServer and session
			// with ReflectionHelpers.
			AirPlayHttpServer server = ReflectionHelpers.getField(model, "playbackServer");
			// One client left means the closed second connection was dropped and the first one
			// kept.
			assertTrue(Loop.until(() -> ((AirPlaySession) ReflectionHelpers.getField(server, "session")).getClients().length == 1, 5000));

			Bitmap bitmap = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			String answer = Loop.request(control, "PUT /photo HTTP/1.1\r\nX-Apple-AssetKey: K1\r\n", jpeg.toByteArray());
			assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
			Intent[] started = new Intent[1];
			assertTrue(Loop.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
			assertEquals("com.tv.aplay.PhotoActivity", started[0].getComponent().getClassName());
			// fitted into 1280x720 with its 4:3 shape
			assertEquals(960, app.getScreenshot().getWidth());
			assertEquals(720, app.getScreenshot().getHeight());
			// a slideshow state with no plist body is still answered
			assertTrue(Loop.request(control, "PUT /slideshows/1 HTTP/1.1\r\n", new byte[0]).startsWith("HTTP/1.1 200"));

			// Play state 1002 must reach the reverse connection as a POST /event whose plist state
			// is playing.
			model.setPlayState(1002);
			String event = Loop.call(() -> Loop.readMessage(events.getInputStream()));
			assertTrue(event, event.startsWith("POST /event HTTP/1.1"));
			assertTrue(event, event.contains("<key>state</key><string>playing</string>"));
		}
	}
}
