/*
 * The WebSocket mode of the base-station stand-in (see BaseStationStandIn): the same base station
 * served as ws://127.0.0.1:PORT, each message one binary frame. It also echoes each text frame, so
 * that ReconnectClientExample has a server.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WebSocketStandIn extends WebSocketServer {

	private final BaseStationLogic logic;
	private final CountDownLatch started = new CountDownLatch(1);

	/** Port 0 picks a free one; uplinksFile may be null (no end devices). */
	public WebSocketStandIn(int port, Path uplinksFile) throws IOException {
		super(new InetSocketAddress("127.0.0.1", port));
		logic = new BaseStationLogic(uplinksFile);
		setReuseAddr(true);
	}

	/** Starts and waits until it listens. */
	public void startAndWait() throws InterruptedException {
		start();
		started.await();
	}

	public void stopServer() throws InterruptedException {
		stop(1000);
		logic.stop();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.setAttachment(logic.open(new BaseStationLogic.Peer() {
			@Override
			public void send(byte[] message) {
				if (conn.isOpen()) {
					conn.send(message);
				}
			}

			@Override
			public void close() {
				conn.close();
			}
		}));
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer message) {
		byte[] bytes = new byte[message.remaining()];
		message.get(bytes);
		conn.<BaseStationLogic.Session>getAttachment().receive(bytes);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		conn.send(message);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		BaseStationLogic.Session session = conn.getAttachment();
		if (session != null) {
			session.close();
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.err.println("Stand-in WebSocket error: " + ex);
	}

	@Override
	public void onStart() {
		System.out.println("Base-station stand-in on ws://127.0.0.1:" + getPort());
		started.countDown();
	}
}
