/*
 * Part of the UPnP stand-in (see UpnpDevice): jupnp's configuration with the transports this
 * program needs, an HTTP server on the JDK's server and a plain socket client for GENA NOTIFY,
 * bound to the address in "upnp.address" when that is set.
 */
package org.syvorix.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class UpnpConfiguration extends DefaultUpnpServiceConfiguration {

	UpnpConfiguration() {
		super(0, 0, false);
	}

	static InetAddress boundAddress() {
		String address = System.getProperty("upnp.address");
		try {
			return address == null ? null : InetAddress.getByName(address);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
		return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
			@Override
			protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
				InetAddress bound = boundAddress();
				return bound == null ? super.isUsableNetworkInterface(iface)
						: Collections.list(iface.getInetAddresses()).contains(bound);
			}

			@Override
			protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
				InetAddress bound = boundAddress();
				return bound == null ? super.isUsableAddress(iface, address) : bound.equals(address);
			}
		};
	}

	@Override
	public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
		return new JdkStreamServer(networkAddressFactory.getStreamListenPort());
	}

	@Override
	public StreamClient createStreamClient() {
		return new SocketStreamClient(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
	}

	/** Serves descriptions, SOAP control and GENA subscriptions. */
	static class JdkStreamServer implements StreamServer<StreamServerConfiguration> {
		private final int port;
		private HttpServer server;

		JdkStreamServer(int port) {
			this.port = port;
		}

		@Override
		public synchronized void init(InetAddress bindAddress, final Router router) throws InitializationException {
			try {
				server = HttpServer.create(new InetSocketAddress(bindAddress, port), 10);
				server.setExecutor(Executors.newCachedThreadPool());
				server.createContext("/", exchange -> new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
					@Override
					protected Connection createConnection() {
						return new Connection() {
							public boolean isOpen() {
								return true;
							}

							public InetAddress getRemoteAddress() {
								return exchange.getRemoteAddress().getAddress();
							}

							public InetAddress getLocalAddress() {
								return exchange.getLocalAddress().getAddress();
							}
						};
					}
				}.run());
			} catch (IOException e) {
				throw new InitializationException("the UPnP HTTP server could not bind", e);
			}
		}

		@Override
		public synchronized int getPort() {
			return server.getAddress().getPort();
		}

		@Override
		public StreamServerConfiguration getConfiguration() {
			return () -> port;
		}

		@Override
		public void run() {
			server.start();
		}

		@Override
		public synchronized void stop() {
			server.stop(0);
		}
	}

	/** Sends requests (GENA NOTIFY) over a plain socket, as HTTP/1.1 with the body's length. */
	static class SocketStreamClient implements StreamClient<StreamClientConfiguration> {
		private final StreamClientConfiguration configuration;

		SocketStreamClient(StreamClientConfiguration configuration) {
			this.configuration = configuration;
		}

		@Override
		public StreamResponseMessage sendRequest(StreamRequestMessage request) {
			URI uri = request.getUri();
			byte[] body = request.hasBody() ? request.getBodyBytes() : new byte[0];
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 5000);
				socket.setSoTimeout(configuration.getTimeoutSeconds() * 1000);
				StringBuilder head = new StringBuilder();
				head.append(request.getOperation().getHttpMethodName()).append(' ')
						.append(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
						.append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(" HTTP/1.1\r\n");
				head.append("Host: ").append(uri.getHost()).append(':').append(uri.getPort()).append("\r\n");
				for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet())
					for (String value : header.getValue())
						head.append(header.getKey()).append(": ").append(value).append("\r\n");
				head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
				OutputStream out = socket.getOutputStream();
				out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
				return readResponse(socket.getInputStream());
			} catch (IOException e) {
				return null;
			}
		}

		private static StreamResponseMessage readResponse(InputStream in) throws IOException {
			String status = readLine(in);
			String[] parts = status.split(" ", 3);
			Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
			int length = 0;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
				headers.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
				if (name.equalsIgnoreCase("Content-Length"))
					length = Integer.parseInt(value);
			}
			byte[] body = in.readNBytes(length);
			StreamResponseMessage response = new StreamResponseMessage(
					new UpnpResponse(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : ""));
			response.setHeaders(new UpnpHeaders(headers));
			if (body.length > 0)
				response.setBodyCharacters(body);
			return response;
		}

		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int c = in.read(); c != '\n'; c = in.read()) {
				if (c < 0)
					throw new IOException("connection closed");
				if (c != '\r')
					line.write(c);
			}
			return line.toString(StandardCharsets.ISO_8859_1);
		}

		/**
		 * Empty here, although jupnp's StreamClient contract has stop release the client's
		 * resources. This client keeps nothing between calls: each sendRequest opens its own
		 * socket, and try-with-resources closes it.
		 */
		@Override
		public void stop() {
		}

		@Override
		public StreamClientConfiguration getConfiguration() {
			return configuration;
		}
	}
}
