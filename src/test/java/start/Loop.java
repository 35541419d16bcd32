package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Runs the main looper in step with the clock while the app's threads work, as the start does. */
public class Loop {

	/** Runs the main looper until the condition holds; false if it never did within ms. */
	public static boolean until(BooleanSupplier condition, long ms) {
		// Deadline in wall-clock time; an already-true condition returns at once without stepping.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			step();
		}
		return true;
	}

	/**
	 * The condition never holds, so this always runs the looper for the whole ms.
	 */
	public static void during(long ms) {
		until(() -> false, ms);
	}

	private static void step() {
		try {
			// Real time passes so app threads progress, then the paused looper clock advances
			// equally, keeping both roughly in step.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** What the window system does once a screen's SurfaceView has its surface. */
	public static void surfaceCreated(SurfaceView surface) {
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			// Every registered callback sees created, then one change to 1280x720 with format 0.
			callback.surfaceChanged(surface.getHolder(), 0, 1280, 720);
		}
	}

	/** Runs the call on another thread, running the main looper until it returns. */
	public static <T> T call(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		// Failures of the call come out of get wrapped in ExecutionException; unfinished after 30
		// s, get waits one second more, then times out.
		until(task::isDone, 30000);
		return task.get(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Sends one HTTP (or RTSP) request on the socket and returns the whole answer. */
	public static String request(Socket socket, String head, byte[] body) throws Exception {
		return call(() -> {
			// head must end with its own "\r\n"; Content-Length here completes it.
			socket.getOutputStream().write((head + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			socket.getOutputStream().write(body);
			return readMessage(socket.getInputStream());
		});
	}

	/** One message: the head up to the blank line, then Content-Length bytes of body. */
	public static String readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Byte by byte, so no body byte is consumed; end of stream stops early.
		while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0)
				break;
			head.write(c);
		}
		String text = head.toString("ISO-8859-1");
		int length = 0;
		for (String line : text.split("\r\n"))
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		// readNBytes returns fewer bytes if the stream ends first.
		return text + new String(in.readNBytes(length), StandardCharsets.UTF_8);
	}
}
