/*
 * Stand-in for the ad server and the upgrade server that the app reaches at fixed host names
 * (AdDownloader, UpgradeManager2); the hosts file beside this folder points those names at this
 * machine, and this small HTTP server answers there on 127.0.0.1:80. It serves one ad (a
 * placeholder picture it makes, plus the report URLs, which it counts), and the upgrade query:
 * no newer version unless a caller offers one with offerUpgrade.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class VendorServer {
	private static final String AD_HOST = "http://ad.examplevendor.example";
	private static HttpServer server;
	private static final AtomicInteger reports = new AtomicInteger();
	private static volatile int offeredVersion;
	private static volatile boolean offeredForced;

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 10);
		final byte[] picture = picture();
		server.createContext("/adinterface/index", exchange -> send(exchange, "application/json",
				("{\"murl\":[{\"source\":\"" + AD_HOST + "/ad/picture.png\"}],\"clickurl\":\"" + AD_HOST
						+ "/ad/click\",\"ad_intro\":\"Placeholder ad\",\"logurl\":\"" + AD_HOST
						+ "/ad/report\",\"monitor_url\":\"" + AD_HOST + "/ad/monitor\"}").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/ad/picture.png", exchange -> send(exchange, "image/png", picture));
		server.createContext("/ad/", exchange -> {
			reports.incrementAndGet();
			send(exchange, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/cloud/services", exchange -> send(exchange, "application/json", (offeredVersion > 0
				? "{\"state\":0,\"appUpgrade\":{\"version\":" + offeredVersion
						+ ",\"url\":\"http://cloud.example/apk/update.apk\",\"forceUpgrade\":" + offeredForced + "}}"
				: "{\"state\":1}").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/apk/", exchange -> send(exchange, "application/vnd.android.package-archive",
				"placeholder package".getBytes(StandardCharsets.UTF_8)));
		server.start();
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

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
