/*
 * Stand-in for the ad server and the upgrade server that the app reaches at fixed host names
 * (AdDownloader, HttpDataProvider); the hosts file beside this folder points those names at this
 * machine, and this small HTTP server answers there on 127.0.0.1:80. It serves one ad (a
 * placeholder picture it makes, plus the report URLs, which it counts), and the upgrade query:
 * no newer version unless a caller offers one with offerUpgrade.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class VendorServer {
	private static final String AD_HOST = "http://ad.examplevendor.example";
	private static ServerSocket server;
	private static byte[] picture;
	private static final AtomicInteger reports = new AtomicInteger();
	private static volatile int offeredVersion;
	private static volatile boolean offeredForced;

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		picture = picture();
		server = new ServerSocket(80, 10, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "vendor-server");
		accept.setDaemon(true);
		accept.start();
	}

	/** Makes the upgrade query answer with this version from now on. */
	public static void offerUpgrade(int versionCode, boolean forced) {
		offeredVersion = versionCode;
		offeredForced = forced;
	}

	/** How many ad reports (impressions) have arrived. */
	public static int reportCount() {
		return reports.get();
	}

	/** One request a connection; the request line is taken as the servers take it, query and all. */
	private static void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			}
			String path = request[1];
			String type = "application/json";
			byte[] body;
			if (path.startsWith("/adinterface/index")) {
				body = ("{\"murl\":[{\"source\":\"" + AD_HOST + "/ad/picture.png\"}],\"clickurl\":\"" + AD_HOST
						+ "/ad/click\",\"ad_intro\":\"Placeholder ad\",\"logurl\":\"" + AD_HOST
						+ "/ad/report\",\"monitor_url\":\"" + AD_HOST + "/ad/monitor\"}").getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/ad/picture.png")) {
				type = "image/png";
				body = picture;
			} else if (path.startsWith("/ad/")) {
				reports.incrementAndGet();
				body = "{}".getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/cloud/services")) {
				body = (offeredVersion > 0 ? "{\"state\":0,\"appUpgrade\":{\"version\":" + offeredVersion
						+ ",\"url\":\"http://cloud.example/apk/update.apk\",\"forceUpgrade\":" + offeredForced + "}}"
						: "{\"state\":1}").getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/apk/")) {
				type = "application/vnd.android.package-archive";
				body = "placeholder package".getBytes(StandardCharsets.UTF_8);
			} else {
				s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (IOException | RuntimeException e) {
		}
	}

	private static byte[] picture() throws IOException {
		BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xE0, 0x8A, 0x1E));
		g.fillRect(0, 0, 320, 180);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
