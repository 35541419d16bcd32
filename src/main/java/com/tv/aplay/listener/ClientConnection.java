/*
 * Serves one connected sender on its own thread: run() reads RTSP requests from the socket and
 * answers each through handle(), which records the stream format on ANNOUNCE and opens the UDP
 * sockets, decoder, AudioTrack and playback thread on SETUP. Audio packets reach onPacket, become
 * 16-bit samples and are queued, and playThread writes them to the track. Metadata, artwork,
 * progress and play-state changes are posted through PostUtil. close() may run on another thread;
 * it makes run() stop, and release() then frees every stream resource.
 */
package com.tv.aplay.listener;

import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.common.utils.Logger;
import com.common.utils.PostUtil;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.AudioStartCommand;
import com.tv.aplay.protocol.message.ImageMessage;
import com.tv.aplay.protocol.message.ProgressMessage;
import com.tv.aplay.protocol.message.TrackInfo;
import com.tv.aplay.protocol.message.VisualizerMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One RAOP (AirPlay audio) sender: the RTSP conversation on the accepted socket, and the RTP audio
 * that SETUP opens a UDP port for, played through an AudioTrack. Unencrypted sessions only: a
 * sender that asks for encryption gets no answer that would need a key.
 */
public class ClientConnection extends Thread implements DatagramHandler {
	/**
	 * RTP timestamps count samples at this rate, so dividing by it gives seconds; the AudioTrack
	 * and the ALAC format use it as well.
	 */
	private static final int SAMPLE_RATE = 44100;

	private final Socket socket;
	private final TunesServer server;
	/**
	 * The sender's IP address as text; it becomes the DACP Host header and is passed to the server
	 * when RECORD switches the session.
	 */
	private final String token;
	/**
	 * Both come from request headers and keep their latest value across requests; close() needs
	 * activeRemote to send the DACP stop.
	 */
	private String dacpId;
	private String activeRemote;

	/**
	 * Set by ANNOUNCE and read by SETUP, so for ALAC the ANNOUNCE must come first.
	 */
	private boolean alac;
	private String fmtp;
	private MediaCodec decoder;
	private DatagramSocket audioSocket, controlSocket, timingSocket;
	private DatagramReceiver audioReceiver, controlReceiver, timingReceiver;
	private AudioTrack track;
	private Thread playThread;
	/**
	 * Decoded 16-bit little-endian stereo chunks, filled from the UDP audio path and drained by
	 * playThread into the AudioTrack.
	 */
	private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	/**
	 * Volatile because close() and release() set it on other threads while the request loop and
	 * playThread read it.
	 */
	private volatile boolean closed = false;
	/**
	 * RTP timestamps from the last progress parameter; every audio packet also updates
	 * lastTimestamp.
	 */
	private long progressStart, progressEnd, lastTimestamp;
	private int packetCount;

	public ClientConnection(byte[] macAddress, Socket socket, TunesServer server) {
		this.socket = socket;
		this.server = server;
		this.token = socket.getInetAddress().getHostAddress();
	}

	/** The sender's DACP id, with which its remote-control service is found. */
	public String getHost() {
		return dacpId;
	}

	@Override
	public void run() {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (!closed) {
				// One request per pass: request line, headers up to an empty line, then exactly
				// Content-Length body bytes. Stray empty lines between requests are skipped, and
				// end of stream leaves the loop.
				String requestLine = readLine(in);
				if (requestLine == null)
					break;
				if (requestLine.isEmpty())
					continue;
				Map<String, String> headers = new HashMap<String, String>();
				for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
					int colon = line.indexOf(':');
					// Header names are lowercased, so the lookups below use lowercase keys; a line
					// without a colon, or starting with one, is dropped.
					if (colon > 0)
						headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
				int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
				byte[] body = readFully(in, length);
				if (headers.containsKey("dacp-id"))
					dacpId = headers.get("dacp-id");
				if (headers.containsKey("active-remote"))
					activeRemote = headers.get("active-remote");
				// The method is the first space-separated word, for example ANNOUNCE.
				String method = requestLine.split(" ")[0];
				String reply = handle(method, headers, body);
				// handle() returns the status and its header lines, each ending in CRLF; CSeq is
				// echoed from the request, and the final blank line ends the headers.
				out.write(("RTSP/1.0 " + reply + "CSeq: " + headers.get("cseq") + "\r\nServer: AirTunes/105.1\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// TEARDOWN leaves the loop only after its reply has been sent.
				if (method.equals("TEARDOWN"))
					break;
			}
		} catch (IOException e) {
			Logger.debug("ClientConnection", "connection ended: " + e.getMessage());
		} finally {
			// Runs on every exit, including when close() on another thread closes the socket and
			// the blocked read fails.
			release();
		}
	}

	/** Handles one request; returns the status line and the headers of the answer. */
	private String handle(String method, Map<String, String> headers, byte[] body) throws IOException {
		if (method.equals("OPTIONS")) {
			return "200 OK\r\nPublic: ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER\r\n";
		} else if (method.equals("ANNOUNCE")) {
			String sdp = new String(body, StandardCharsets.UTF_8);
			// Sessions that carry keys for encrypted audio are refused with 501, so no streams are
			// set up for them.
			if (sdp.contains("a=rsaaeskey") || sdp.contains("a=fpaeskey"))
				return "501 Not Implemented\r\n";
			for (String line : sdp.split("\r?\n")) {
				// The rtpmap line decides ALAC versus raw samples; fmtp keeps everything after the
				// first space, so 'a=fmtp:96 352 0 16 ...' gives '352 0 16 ...'.
				if (line.startsWith("a=rtpmap:"))
					alac = line.contains("AppleLossless");
				else if (line.startsWith("a=fmtp:"))
					fmtp = line.substring(line.indexOf(' ') + 1).trim();
			}
			return "200 OK\r\n";
		} else if (method.equals("SETUP")) {
			// The ports are opened before the reply because the Transport header reports their
			// system-chosen numbers.
			setupStreams();
			return "200 OK\r\nSession: 1\r\nAudio-Jack-Status: connected; type=analog\r\nTransport: RTP/AVP/UDP;unicast;mode=record;server_port="
					+ audioSocket.getLocalPort() + ";control_port=" + controlSocket.getLocalPort() + ";timing_port="
					+ timingSocket.getLocalPort() + "\r\n";
		} else if (method.equals("RECORD")) {
			server.switchSession(this, token, false);
			PostUtil.post(new AudioStartCommand(false));
			// 11025 samples at 44100 Hz is a latency of 0.25 s.
			return "200 OK\r\nAudio-Latency: 11025\r\n";
		} else if (method.equals("SET_PARAMETER")) {
			setParameter(headers.get("content-type"), body);
			return "200 OK\r\n";
		} else if (method.equals("GET_PARAMETER")) {
			return "200 OK\r\nContent-Type: text/parameters\r\nContent-Length: 0\r\n";
		} else if (method.equals("FLUSH")) {
			// Drops audio not yet played, both the queued chunks and what the AudioTrack still
			// holds.
			queue.clear();
			if (track != null)
				track.flush();
			post(3002);
			return "200 OK\r\n";
		} else if (method.equals("TEARDOWN")) {
			post(3003);
			return "200 OK\r\nConnection: close\r\n";
		}
		return "501 Not Implemented\r\n";
	}

	private void setParameter(String type, byte[] body) {
		if (type == null)
			return;
		if (type.startsWith("text/parameters")) {
			for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
				if (line.startsWith("progress:")) {
					// Example: 'progress: 1000/442000/8821000' sets start 1000, current 442000 and
					// end 8821000, which postProgress turns into 10 s of 200 s.
					String[] stamps = line.substring(9).trim().split("/");
					progressStart = Long.parseLong(stamps[0]);
					lastTimestamp = Long.parseLong(stamps[1]);
					progressEnd = Long.parseLong(stamps[2]);
					postProgress();
				}
			}
		} else if (type.startsWith("application/x-dmap-tagged")) {
			String title = null, artist = null;
			// Each DMAP item is a 4-byte tag and a 4-byte big-endian length followed by its data;
			// the loop stops when fewer than 8 bytes remain.
			for (int pos = 0; pos + 8 <= body.length;) {
				String tag = new String(body, pos, 4, StandardCharsets.ISO_8859_1);
				int length = ByteBuffer.wrap(body, pos + 4, 4).getInt();
				// mlit is a container, so only its 8-byte header is skipped and its children are
				// walked next.
				if (tag.equals("mlit")) {
					pos += 8;
					continue;
				}
				if (tag.equals("minm"))
					title = new String(body, pos + 8, length, StandardCharsets.UTF_8);
				else if (tag.equals("asar"))
					artist = new String(body, pos + 8, length, StandardCharsets.UTF_8);
				// Other tags are skipped whole; title or artist stays null when its tag is absent.
				pos += 8 + length;
			}
			PostUtil.post(new TrackInfo(title, artist));
		} else if (type.startsWith("image/")) {
			// decodeByteArray returns null for bytes it cannot decode, and that null is posted as
			// well.
			PostUtil.post(new ImageMessage(BitmapFactory.decodeByteArray(body, 0, body.length)));
		}
	}

	private void postProgress() {
		// Nothing is posted unless the end lies after the start; integer division rounds both
		// times down to whole seconds.
		if (progressEnd > progressStart)
			PostUtil.post(new ProgressMessage((lastTimestamp - progressStart) / SAMPLE_RATE,
					(progressEnd - progressStart) / SAMPLE_RATE));
	}

	private static void post(int type) {
		PostUtil.post(new AirPlayRequest(type) {
		});
	}

	private synchronized void setupStreams() throws IOException {
		// Port 0 lets the system pick each port, on the local address the sender connected to.
		InetSocketAddress local = new InetSocketAddress(socket.getLocalAddress(), 0);
		audioSocket = new DatagramSocket(local);
		controlSocket = new DatagramSocket(local);
		timingSocket = new DatagramSocket(local);
		if (alac) {
			decoder = MediaCodec.createDecoderByType("audio/alac");
			MediaFormat format = MediaFormat.createAudioFormat("audio/alac", SAMPLE_RATE, 2);
			format.setByteBuffer("csd-0", alacCookie(fmtp));
			decoder.configure(format, null, null, 0);
			decoder.start();
		}
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4 * 4096), AudioTrack.MODE_STREAM);
		track.play();
		// Blocks on the queue and writes each chunk to the track; the interrupt from release() or
		// the closed flag ends it.
		playThread = new Thread("raop-play") {
			public void run() {
				try {
					while (!closed) {
						byte[] samples = queue.take();
						track.write(samples, 0, samples.length);
					}
				} catch (InterruptedException e) {
				}
			}
		};
		playThread.start();
		// Only audio packets reach onPacket; control and timing packets are received and dropped
		// by the empty handler.
		audioReceiver = new DatagramReceiver(audioSocket, this, true);
		DatagramHandler ignore = new DatagramHandler() {
			public void onTimeout() {
			}

			public void onPacket(DatagramSocket s, DatagramPacket p) {
			}
		};
		controlReceiver = new DatagramReceiver(controlSocket, ignore, false);
		timingReceiver = new DatagramReceiver(timingSocket, ignore, false);
	}

	/** The ALAC "magic cookie" the decoder wants, from the SDP's fmtp parameters. */
	private static ByteBuffer alacCookie(String fmtp) {
		// Needs at least eleven space-separated integers, packed big-endian as one int, six bytes,
		// one short and three ints: 4 + 6 + 2 + 12 = 24 bytes. flip() readies the buffer for
		// reading.
		String[] p = fmtp.split(" ");
		ByteBuffer cookie = ByteBuffer.allocate(24);
		cookie.putInt(Integer.parseInt(p[0])).put((byte) Integer.parseInt(p[1])).put((byte) Integer.parseInt(p[2]))
				.put((byte) Integer.parseInt(p[3])).put((byte) Integer.parseInt(p[4])).put((byte) Integer.parseInt(p[5]))
				.put((byte) Integer.parseInt(p[6])).putShort((short) Integer.parseInt(p[7])).putInt(Integer.parseInt(p[8]))
				.putInt(Integer.parseInt(p[9])).putInt(Integer.parseInt(p[10]));
		cookie.flip();
		return cookie;
	}

	/** An RTP audio packet: its payload is decoded and queued for the AudioTrack. */
	@Override
	public void onPacket(DatagramSocket s, DatagramPacket packet) {
		byte[] data = packet.getData();
		int length = packet.getLength();
		// Packets of 12 bytes or less, the RTP header alone, or whose payload type in the low 7
		// bits of byte 1 is not 0x60 are ignored.
		if (length <= 12 || (data[1] & 0x7f) != 0x60)
			return;
		// Bytes 4 to 7 are the RTP timestamp, masked so it reads as unsigned.
		lastTimestamp = ByteBuffer.wrap(data, 4, 4).getInt() & 0xffffffffL;
		byte[] samples = alac ? decodeAlac(data, 12, length - 12) : pcm(data, 12, length - 12);
		if (samples == null)
			return;
		queue.add(samples);
		// Every tenth packet also posts a waveform, one byte per 4-byte stereo frame taken from
		// the high byte of its first sample shifted by 128, and the progress.
		if (++packetCount % 10 == 0) {
			byte[] waveform = new byte[samples.length / 4];
			for (int i = 0; i < waveform.length; i++)
				waveform[i] = (byte) (samples[4 * i + 1] + 128);
			PostUtil.post(new VisualizerMessage(waveform));
			postProgress();
		}
	}

	/** L16: big-endian samples as they come, turned into the AudioTrack's little-endian ones. */
	private static byte[] pcm(byte[] data, int offset, int length) {
		// An odd last byte is dropped; each pair is swapped, so 0x12 0x34 becomes 0x34 0x12.
		byte[] samples = new byte[length & ~1];
		for (int i = 0; i < samples.length; i += 2) {
			samples[i] = data[offset + i + 1];
			samples[i + 1] = data[offset + i];
		}
		return samples;
	}

	private byte[] decodeAlac(byte[] data, int offset, int length) {
		// Waits up to 10 ms (10000 µs) for an input buffer and as long for output; if either is
		// not ready, null makes the caller queue nothing for this packet. At most one output
		// buffer is taken per call.
		int in = decoder.dequeueInputBuffer(10000);
		if (in < 0)
			return null;
		decoder.getInputBuffer(in).put(data, offset, length);
		decoder.queueInputBuffer(in, 0, length, 0, 0);
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int out = decoder.dequeueOutputBuffer(info, 10000);
		if (out < 0)
			return null;
		byte[] samples = new byte[info.size];
		decoder.getOutputBuffer(out).get(samples);
		decoder.releaseOutputBuffer(out, false);
		return samples;
	}

	/** Twenty seconds without audio: the sender is gone. */
	@Override
	public void onTimeout() {
		post(3003);
		close(0);
	}

	/** Pauses playback; the sender may go on later. */
	public void pause() {
		if (track != null)
			track.pause();
		// Queued chunks are dropped, so playback resumes with newer audio.
		queue.clear();
		post(3002);
	}

	/** Ends the session; with a DACP port, the sender is told to stop too. */
	public void close(int dacpPort) {
		if (dacpPort > 0 && activeRemote != null) {
			// The stop request goes to the sender's address on the given port with its
			// Active-Remote value; a failure is only logged and closing goes on.
			try (Socket dacp = new Socket(socket.getInetAddress(), dacpPort)) {
				dacp.getOutputStream().write(("GET /ctrl-int/1/stop HTTP/1.1\r\nActive-Remote: " + activeRemote
						+ "\r\nHost: " + token + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				Logger.debug("ClientConnection", "DACP stop failed: " + e.getMessage());
			}
		}
		// Closing the socket ends the blocked read in run(), whose finally block then calls
		// release().
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Synchronized with setupStreams so resources are not freed while they are being created; each
	 * is null-checked because SETUP may never have run.
	 */
	private synchronized void release() {
		closed = true;
		for (DatagramReceiver receiver : new DatagramReceiver[] { audioReceiver, controlReceiver, timingReceiver })
			if (receiver != null)
				receiver.requestStop();
		for (DatagramSocket s : new DatagramSocket[] { audioSocket, controlSocket, timingSocket })
			if (s != null)
				s.close();
		// The interrupt wakes playThread out of queue.take().
		if (playThread != null)
			playThread.interrupt();
		if (track != null)
			track.release();
		if (decoder != null)
			decoder.release();
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads up to LF and drops CR; at end of stream it returns null if nothing was read,
		// otherwise the partial line.
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				return line.size() == 0 ? null : line.toString("ISO-8859-1");
			if (c != '\r')
				line.write(c);
		}
		return line.toString("ISO-8859-1");
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] body = new byte[length];
		for (int read = 0; read < length;) {
			int n = in.read(body, read, length - read);
			// Throws if the stream ends before the full length arrives; a length of 0 returns an
			// empty array.
			if (n < 0)
				throw new IOException("connection closed");
			read += n;
		}
		return body;
	}
}
