/*
 * Runs one AirPlay HTTP connection: attach binds the accepted channel and counts it as pending,
 * run reads and parses requests until the peer stops, times out or is told to quit, and close
 * undoes the count and leaves the server's session. The first request to a path other than "/"
 * sets the connection type and admits the client to the server's session through addClient.
 * Another thread can end the loop with setForceQuit and then block in awaitReady until
 * removeClient releases readySignal while this client closes.
 */
package com.tv.aplay.http;

import com.common.utils.Logger;
import com.common.utils.PostUtil;
import com.tv.aplay.protocol.message.ConnectionClosedMessage;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Semaphore;

public abstract class AbsAirPlayHttpClient extends AbsSocketHandler {
	protected String ipAddress;
	protected ConnectionType connectionType = ConnectionType.UNKNOWN;
	protected boolean handled = false;
	/**
	 * Starts with no permits, so awaitReady blocks until the server's removeClient releases one
	 * for this client.
	 */
	protected Semaphore readySignal = new Semaphore(0);
	protected HttpParser parser;
	protected String userAgent;
	
	protected volatile boolean stopped = false;
	protected volatile boolean forceQuit = false;

	public AbsAirPlayHttpClient(ClientSocket server) {
		super(server);
		parser = new DefaultHttpParser();
	}

	@Override
	public void close() {
		int count = ((AirPlayHttpServer) server).pendingCount
				.decrementAndGet();
		String msg = "Clear 断开连接Count=" + count;
		msg += "，连接类型=" + connectionType.toString();
		msg += "IP=" + ipAddress;
		Logger.verbose("AbsAirPlayHttpClient", msg);
		// Only the last open connection going away posts the silent message, e.g. a count going 2
		// to 1 posts nothing, 1 to 0 posts it.
		if (count == 0) {
			ConnectionClosedMessage cc = new ConnectionClosedMessage();
			cc.setSilent(true);
			PostUtil.post(cc);

		}
		if (handled)
			try {
				((AirPlayHttpServer) server).removeClient(this);
			} catch (InterruptedException e) {
			}
		super.close();
	}

	public void setForceQuit(boolean bForceQuit) {
		forceQuit = bForceQuit;
		// run checks stopped after every read returns, so the loop ends within one read timeout.
		stopped = true;
	}

	@Override
	public boolean attach(SocketChannel channel) {
		((AirPlayHttpServer) server).activeCount.incrementAndGet();
		boolean ret = super.attach(channel);
		if (ret) {
			ipAddress = getRemoteIp();
			
			if ( ipAddress.compareTo("") != 0)
				ret = true;
			else
				ret = false;
			
			if (ret) {
				int count = ((AirPlayHttpServer) server).pendingCount
						.incrementAndGet();
				String msg = "Init 新建连接Count=" + count;
				msg += "IP=" + ipAddress;
				Logger.verbose("AbsAirPlayHttpClient", msg);
				parser.reset();
			}
		}
		return ret;
	}

	@Override
	public void run() {
		int bytesRead = -1;
		int timeoutCount = 0;
		boolean bNeedAddClient = true;
		byte[] buffer = new byte[4096];
		ByteBuffer byteBuffer1 = ByteBuffer.wrap(buffer);

		while (!Thread.currentThread().isInterrupted()) {
			int rc = 0;
			byteBuffer1.clear();
			bytesRead = read(byteBuffer1, 1);
			// set by setForceQuit()
			if (stopped)
				break;
			if (bytesRead <= 0) {
				switch (bytesRead) {
				case -2:
					// read timed out: count it and give up once the request timeout is reached
					timeoutCount++;
					// The limit applies only before the first request is admitted; e.g. with
					// requestTimeout 15, fifteen timed-out reads in a row send 408 and end the
					// thread, while an admitted connection keeps waiting.
					if (timeoutCount >= ((AirPlayHttpServer) server).requestTimeout
							&& bNeedAddClient) {
						// 关闭并退出线程之前，需要给当前的请求回消息
						String response = "HTTP/1.1 408 Request Timeout\r\n"
								+ "Connection: close\r\n"
								+ "Content-Length: 0\r\n" + "Server: "
								+ "DemoTvServer" + "\r\n" + "\r\n";
						write(response,
								((AirPlayHttpServer) server).requestTimeout);
						return;
					}

					break;
				default:
					return;
				}
				continue;
			} else
				timeoutCount = 0;
			parser.appendBody(buffer, byteBuffer1.position());
			while (true) {
				rc = parser.parse();
				// 0: a complete message, 2: a broken message, anything else: more data needed
				if (rc == 0) {
					String method = parser.getMethod();
					String req = parser.getUri();
					// A request to "/" never admits the client; POST /reverse with X-Apple-Purpose
					// slideshow makes a slideshow channel, any other POST /reverse an event
					// channel, and every other request a control channel.
					if (bNeedAddClient && req.compareTo("/") != 0) {
						if (method.compareTo("POST") == 0
								&& req.compareTo("/reverse") == 0) {
							if ("slideshow".equals(parser
									.getHeaders()
									.get(("X-Apple-Purpose")
											.toUpperCase())))
								connectionType = ConnectionType.SLIDESHOW;
							else
								connectionType = ConnectionType.EVENT;
						} else
							connectionType = ConnectionType.CONTROL;
						
						userAgent = (String) parser.getHeaders().get(("User-Agent").toUpperCase());
						try {
							((AirPlayHttpServer) server).addClient(this);
						} catch (InterruptedException e) {
							return;
						}
						// Set only after addClient returns, so close removes only clients the
						// session holds.
						this.handled = true;
						bNeedAddClient = false;
					}
					if (!hasMoreRequests())
						return;
				} else if (rc == 2) {
					write(parser.getErrorResponse(),
							((AirPlayHttpServer) server).requestTimeout);
					// 无效消息，退出close
					return;
				} else
					break;
			}
		}
	}

	protected abstract boolean hasMoreRequests();

	public void awaitReady() throws InterruptedException {
		this.readySignal.acquire();
	}
}
