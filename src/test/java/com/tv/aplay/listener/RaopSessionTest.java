/*
 * Runs a TunesServer on a loopback port and plays a RAOP sender against it over RTSP and UDP. The
 * anonymous PlaybackListener is installed on the application's MainHandler and records the screen
 * calls it gets as codes in screen and the player messages in messages. An AudioTrack listener
 * sums the bytes written into played. Each test sets up through Sender, sends RTP packets to the
 * port that SETUP returned, and then checks these three records.
 */
package com.tv.aplay.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.tv.aplay.handler.PlaybackListener;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.protocol.message.TrackInfo;
import com.tv.aplay.protocol.message.VideoItem;
import com.zennolia.dmrender.DMRApplication;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import start.Loop;

/** A RAOP sender on loopback talks to TunesServer as the AirPlay service starts it. */
@RunWith(RobolectricTestRunner.class)
public class RaopSessionTest {
	private DMRApplication app;
	private TunesServer server;
	private final List<Integer> screen = new CopyOnWriteArrayList<>();
	private final List<AirPlayRequest> messages = new CopyOnWriteArrayList<>();
	/**
	 * Bytes written to any AudioTrack, summed by the listener set in start.
	 */
	private final AtomicInteger played = new AtomicInteger();

	/** The audio screen, as MainHandler reaches it. */
	private final PlaybackListener audioScreen = new PlaybackListener() {
		public void onShowAudio(AudioItem item) {
			screen.add(3001);
			// 3001 is added before the acknowledgement, so the number of 3001 entries equals the
			// number of shows asked for.
			app.getMainHandler().acknowledgeAudio(item);
		}

		public void onShowVideo(VideoItem item) {
		}

		public void onShowPhoto(String source) {
		}

		public void onPauseAudio() {
			screen.add(3002);
		}

		public void onStopAudio() {
			screen.add(3003);
		}

		public void onPlayerMessage(AirPlayRequest request) {
			messages.add(request);
		}
	};

	@Before
	public void start() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		System.setProperty("mdns.address", "127.0.0.1");
		app = (DMRApplication) RuntimeEnvironment.getApplication();
		app.getMainHandler().setPlaybackListener(audioScreen);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		// Port 0 is passed here, and Sender reads the port actually bound through getPort.
		server = new TunesServer(app.getProtocolModel(), "01:02:03:04:05:06", 0);
		server.bindSocket();
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
		// Waits at most 5 s for the server thread to end after shutdown.
		server.join(5000);
	}

	/** A sender: one RTSP connection, CSeq counted. */
	private class Sender {
		final Socket socket;
		int cseq;

		Sender() throws Exception {
			socket = new Socket(InetAddress.getByName("127.0.0.1"), server.getPort());
		}

		String rtsp(String method, String headers, byte[] body) throws Exception {
			// cseq is raised before each request, and the check below requires the reply to echo
			// that number; the answer is the failure message.
			String answer = Loop.request(socket, method + " rtsp://127.0.0.1/1 RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n" + headers, body);
			assertTrue(answer, answer.startsWith("RTSP/1.0 200 OK") && answer.contains("CSeq: " + cseq));
			return answer;
		}

		/** OPTIONS, ANNOUNCE of 16-bit PCM, SETUP, RECORD; returns the audio port. */
		int record() throws Exception {
			return record("a=rtpmap:96 L16/44100/2\r\n");
		}

		/** The same with the SDP's codec lines. */
		int record(String codec) throws Exception {
			rtsp("OPTIONS", "", new byte[0]);
			rtsp("ANNOUNCE", "Content-Type: application/sdp\r\n",
					("v=0\r\nm=audio 0 RTP/AVP 96\r\n" + codec).getBytes(StandardCharsets.UTF_8));
			// The UDP port for audio comes back in the SETUP reply's Transport header as
			// server_port=N, which the matcher captures.
			Matcher port = Pattern.compile("server_port=(\\d+)").matcher(
					rtsp("SETUP", "Transport: RTP/AVP/UDP;unicast;mode=record;control_port=6001;timing_port=6002\r\n", new byte[0]));
			assertTrue(port.find());
			rtsp("RECORD", "", new byte[0]);
			return Integer.parseInt(port.group(1));
		}
	}

	private String startedScreen() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each poll consumes
		// one started screen.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static byte[] dmap(String tag, byte[] value) {
		// A DMAP item is a four-byte tag, a four-byte big-endian length and then the value; minm
		// with Title is 4 + 4 + 5 = 13 bytes.
		return ByteBuffer.allocate(8 + value.length).put(tag.getBytes(StandardCharsets.ISO_8859_1)).putInt(value.length).put(value).array();
	}

	@Test
	public void aSenderStreamsPcmWithATitleAndTheAudioScreenGetsThem() throws Exception {
		Sender sender = new Sender();
		int audioPort = sender.record();
		assertTrue(Loop.until(() -> "com.tv.aplay.AudioActivity".equals(startedScreen()), 5000));
		ByteArrayOutputStream item = new ByteArrayOutputStream();
		item.write(dmap("minm", "Title".getBytes(StandardCharsets.UTF_8)));
		item.write(dmap("asar", "Artist".getBytes(StandardCharsets.UTF_8)));
		sender.rtsp("SET_PARAMETER", "Content-Type: application/x-dmap-tagged\r\n", dmap("mlit", item.toByteArray()));
		try (DatagramSocket rtp = new DatagramSocket()) {
			for (int n = 0; n < 20; n++) {
				// 12-byte RTP header: 0x80 for version 2, 0x60 for payload type 96 as in the SDP's
				// rtpmap, the sequence n, timestamp n*352 and SSRC 0. Then come 352 stereo 16-bit
				// frames of 4 bytes each.
				ByteBuffer packet = ByteBuffer.allocate(12 + 352 * 4).put((byte) 0x80).put((byte) 0x60).putShort((short) n)
						.putInt(n * 352).putInt(0);
				while (packet.hasRemaining())
					packet.putShort((short) (1000 * Math.sin(packet.position())));
				rtp.send(new DatagramPacket(packet.array(), packet.capacity(), InetAddress.getByName("127.0.0.1"), audioPort));
			}
		}
		// 20 packets of 352*4 = 1408 bytes make 28160, so every packet's samples must reach the
		// AudioTrack.
		assertTrue(Loop.until(() -> played.get() >= 20 * 352 * 4, 5000));
		assertTrue(Loop.until(() -> !messages.isEmpty() && messages.get(0) instanceof TrackInfo, 5000));
		assertEquals("Title", ((TrackInfo) messages.get(0)).getTitle());
		assertEquals("Artist", ((TrackInfo) messages.get(0)).getArtist());
		assertTrue(messages.stream().anyMatch(m -> m.getType() == 3007));

		sender.rtsp("FLUSH", "", new byte[0]);
		// FLUSH ends in onPauseAudio, which adds 3002, and TEARDOWN ends in onStopAudio, which
		// adds 3003.
		assertTrue(Loop.until(() -> screen.contains(3002), 5000));
		sender.rtsp("TEARDOWN", "", new byte[0]);
		assertTrue(Loop.until(() -> screen.contains(3003), 5000));
	}

	@Test
	public void anAlacSessionGoesThroughTheDecoderAndAnEncryptedOneIsRefused() throws Exception {
		List<ByteBuffer> cookies = new CopyOnWriteArrayList<>();
		// the device's decoder, as the start registers it: frames are handed on as they come
		ShadowMediaCodec.addDecoder("audio/alac", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
			public void process(ByteBuffer in, ByteBuffer out) {
				// Passes each frame through unchanged, so played counts the packets' payload
				// bytes.
				out.put(in);
			}

			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				cookies.add(format.getByteBuffer("csd-0"));
			}
		}));
		Sender sender = new Sender();
		int audioPort = sender.record("a=rtpmap:96 AppleLossless\r\na=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n");
		// The first and last numbers of the fmtp line, 352 and 44100, are expected at bytes 0 and
		// 20 of the csd-0 buffer the decoder was configured with.
		assertEquals(352, cookies.get(0).getInt(0));
		assertEquals(44100, cookies.get(0).getInt(20));
		try (DatagramSocket rtp = new DatagramSocket()) {
			for (int n = 0; n < 20; n++) {
				// Each packet is a 12-byte header, with its SSRC left zero by allocate, and 1412
				// zero bytes of payload.
				ByteBuffer packet = ByteBuffer.allocate(12 + 1412).put((byte) 0x80).put((byte) 0x60).putShort((short) n).putInt(n * 352);
				rtp.send(new DatagramPacket(packet.array(), packet.capacity(), InetAddress.getByName("127.0.0.1"), audioPort));
			}
		}
		// At least 19 of the 20 payloads, 19*1412 = 26828 bytes, must pass through the decoder to
		// the AudioTrack.
		assertTrue(Loop.until(() -> played.get() >= 19 * 1412, 5000));
		sender.rtsp("TEARDOWN", "", new byte[0]);

		Sender encrypted = new Sender();
		String answer = Loop.request(encrypted.socket, "ANNOUNCE rtsp://127.0.0.1/1 RTSP/1.0\r\nCSeq: 1\r\n",
				"v=0\r\na=rsaaeskey:AAAA\r\n".getBytes(StandardCharsets.UTF_8));
		// An SDP carrying an rsaaeskey line is answered 501 instead of being set up.
		assertTrue(answer, answer.startsWith("RTSP/1.0 501"));
	}

	@Test
	public void aSecondSenderTakesOverFromTheFirst() throws Exception {
		Sender first = new Sender();
		first.record();
		Sender second = new Sender();
		second.record();
		// each RECORD asks the screen in front to yield (3001) before the session is installed
		assertEquals(2, screen.stream().filter(code -> code == 3001).count());
		// The first sender's socket counts as closed once a read returns end of stream or throws.
		assertTrue(Loop.until(() -> {
			try {
				return first.socket.getInputStream().read() < 0;
			} catch (Exception e) {
				return true;
			}
		}, 5000));
		// The second session still answers on its own connection after the takeover.
		second.rtsp("OPTIONS", "", new byte[0]);
	}
}
